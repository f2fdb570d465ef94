/*
 * Response to a license request: a success flag, the returned payload if there is one, and an
 * error code that defaults to -1 when not set.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayGetLicenseResponse(
    @field:Expose
    @field:SerializedName("success")
    var success: Boolean = false,

    @field:Expose
    @field:SerializedName("payload")
    var payload: String? = null,

    @field:SerializedName("error_code")
    var errorCode: Int = -1,
)
