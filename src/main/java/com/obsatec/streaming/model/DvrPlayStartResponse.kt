/*
 * Holds a Gson-mapped reply to a DVR play start request, with its success flag, view id and error
 * details.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only success and dvrViewId carry Expose, so a Gson built to exclude unexposed fields leaves
 * errorCode at -1.
 */
data class DvrPlayStartResponse(
    @field:Expose
    @field:SerializedName("success")
    var success: Boolean = false,
    @field:Expose
    @field:SerializedName("dvr_view_id")
    var dvrViewId: Int? = null,
    @field:SerializedName("error_code")
    var errorCode: Int = -1,
    @field:SerializedName("msg")
    var message: String = ""
)
