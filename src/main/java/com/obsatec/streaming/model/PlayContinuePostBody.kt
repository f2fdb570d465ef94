/*
 * Request body that continues playback on a channel, pairing the channel id with the current view
 * id and its analytics.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayContinuePostBody(
    @field:Expose
    @field:SerializedName("channel_id")
    var channelId: Long,

    @field:Expose
    @field:SerializedName("channel_view_id")
    var channelViewId: Int,

    var analytics: StreamingAnalytics
)
