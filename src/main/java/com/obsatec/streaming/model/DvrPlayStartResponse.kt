package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * An unset response reads as a failure: success false, errorCode -1, dvrViewId null.
 */
data class DvrPlayStartResponse(
    @field:a_2
    @field:c_2("success")
    var success: Boolean = false,
    @field:a_2
    @field:c_2("dvr_view_id")
    var dvrViewId: Int? = null,
    @field:c_2("error_code")
    var errorCode: Int = -1,
    @field:c_2("msg")
    var message: String = ""
)
