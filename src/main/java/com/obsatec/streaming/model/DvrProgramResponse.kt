/*
 * Holds a Gson-parsed reply carrying one DVR program with its success flag, error code and
 * message.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class DvrProgramResponse(
    @field:SerializedName("data")
    var data: DvrProgram? = null,

    @field:SerializedName("success")
    var success: Boolean = false,

    @field:SerializedName("error_code")
    var errorCode: Int = -1,

    @field:SerializedName("msg")
    var msg: String = ""
)
