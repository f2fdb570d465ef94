/*
 * Maps a JSON reply with a success flag and an optional channel_view_id. error_code and msg lack
 * @Expose, so a Gson that requires @Expose leaves them at -1 and empty.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayStartResponse(
    @Expose @SerializedName("success") var success: Boolean = false,
    @Expose @SerializedName("channel_view_id") var channelViewId: Int? = null,
    @SerializedName("error_code") var errorCode: Int = -1,
    @SerializedName("msg") var message: String = ""
)
