/*
 * Request body asking for a DRM license for a stream, sending the license request payload and
 * optionally naming the DRM scheme.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayGetLicensePostBody(
    @field:Expose
    @field:SerializedName("streamId")
    val streamId: Int,

    @field:Expose
    @field:SerializedName("drm_scheme")
    var drmScheme: String? = null,

    @field:Expose
    @field:SerializedName("payload")
    var payload: String
)
