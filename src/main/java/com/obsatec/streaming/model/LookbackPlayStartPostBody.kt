package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * startTime and lastChannelView default to null when a caller omits them.
 */
data class LookbackPlayStartPostBody(
    @field:a_2
    @field:c_2("channel_id")
    val channelId: Long,

    @field:a_2
    @field:c_2("program_start_time")
    var startTime: Long? = null,

    var lastChannelView: LastChannelView? = null,
)
