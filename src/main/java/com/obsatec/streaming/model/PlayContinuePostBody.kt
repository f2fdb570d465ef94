package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * Every field is required; channelId is a Long while channelViewId is an Int.
 */
data class PlayContinuePostBody(
    @field:a_2
    @field:c_2("channel_id")
    var channelId: Long,

    @field:a_2
    @field:c_2("channel_view_id")
    var channelViewId: Int,

    var analytics: StreamingAnalytics
)
