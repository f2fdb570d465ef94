package com.obsatec.streaming.model

import t4.c_2

/**
 * Both default to -1, which sets an unset value apart from a real zero.
 */
data class DvrStorage(
    @field:c_2("quota")
    var quota: Long = -1,

    @field:c_2("used")
    var used: Long = -1
)
