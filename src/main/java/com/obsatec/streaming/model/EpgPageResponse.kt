package com.obsatec.streaming.model

import t4.c_2

/**
 * The defaults describe a failed response: success false and error code -1.
 */
data class EpgPageResponse(
    var success: Boolean = false,
    var data: Data = Data(),
    @c_2("error_code")
    var errorCode: Int = -1
)
