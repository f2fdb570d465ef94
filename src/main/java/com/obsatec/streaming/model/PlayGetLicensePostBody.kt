package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * payload is required, drmScheme defaults to null, and streamId is an Int.
 */
data class PlayGetLicensePostBody(
    @field:a_2
    @field:c_2("streamId")
    val streamId: Int,

    @field:a_2
    @field:c_2("drm_scheme")
    var drmScheme: String? = null,

    @field:a_2
    @field:c_2("payload")
    var payload: String
)
