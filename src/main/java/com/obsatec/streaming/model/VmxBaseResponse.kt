/*
 * Gson fills these from the JSON keys success, msg and error_code, and errorCode stays -1 when
 * that key is missing.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class VmxBaseResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("error_code")
    var errorCode: Int = -1
)
