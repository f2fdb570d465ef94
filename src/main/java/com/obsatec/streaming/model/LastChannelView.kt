/*
 * Carries the id of the last channel view and a player type, plus analytics data, for use in
 * playback request bodies.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LastChannelView(
    @field:Expose
    @field:SerializedName("channel_view_id")
    var channelViewId: Int,

    @field:Expose
    @field:SerializedName("playerType")
    val playerType: Int = 0,

    var analytics: StreamingAnalytics
)
