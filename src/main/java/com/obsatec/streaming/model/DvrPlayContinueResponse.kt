/*
 * Gson fills this reply from the keys success, error_code and msg.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Keys absent from the JSON keep these defaults.
 */
data class DvrPlayContinueResponse(
    @Expose
    @SerializedName("success")
    var success: Boolean = false,
@SerializedName("error_code")
var errorCode: Int = -1,
@SerializedName("msg")
var message: String = ""
)
