/*
 * Response to a play-continue request: a success flag, an optional key and channel id, and an
 * error code and message. Every parameter has a default, so when Gson leaves a key unset the
 * default remains, for example an errorCode of -1.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayContinueResponse(
    @field:Expose
    @field:SerializedName("success")
    var success: Boolean = false,

    @field:Expose
    @field:SerializedName("key")
    var key: String? = null,

    @field:Expose
    @field:SerializedName("channel_id")
    var channelId: Int? = null,

    @field:SerializedName("error_code")
    var errorCode: Int = -1,

    @field:SerializedName("msg")
    var message: String = ""
)
