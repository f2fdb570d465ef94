package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * playerType defaults to 0; analytics has no default and must be given.
 */
data class LastChannelView(
    @field:a_2
    @field:c_2("channel_view_id")
    var channelViewId: Int,

    @field:a_2
    @field:c_2("playerType")
    val playerType: Int = 0,

    var analytics: StreamingAnalytics
)
