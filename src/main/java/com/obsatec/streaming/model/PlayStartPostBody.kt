/*
 * Request body that starts playback of a channel for a given player type, optionally carrying the
 * last channel view.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayStartPostBody(
    @field:Expose
    @field:SerializedName("channel_id")
    val channelId: Long,

    @field:Expose
    @field:SerializedName("playerType")
    val playerType: Int = 0,

    var lastChannelView: LastChannelView? = null
)
