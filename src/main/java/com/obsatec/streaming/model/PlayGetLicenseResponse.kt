package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * Unset fields read as success false, payload null and errorCode -1.
 */
data class PlayGetLicenseResponse(
    @field:a_2
    @field:c_2("success")
    var success: Boolean = false,

    @field:a_2
    @field:c_2("payload")
    var payload: String? = null,

    @field:c_2("error_code")
    var errorCode: Int = -1,
)
