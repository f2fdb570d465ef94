/*
 * Request body for starting lookback playback of a channel, with an optional program start time
 * and an optional last channel view.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LookbackPlayStartPostBody(
    @field:Expose
    @field:SerializedName("channel_id")
    val channelId: Long,

    @field:Expose
    @field:SerializedName("program_start_time")
    var startTime: Long? = null,

    var lastChannelView: LastChannelView? = null,
)
