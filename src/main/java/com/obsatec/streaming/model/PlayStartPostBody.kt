package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * lastChannelView is null and playerType 0 unless the caller supplies them.
 */
data class PlayStartPostBody(
    @field:a_2
    @field:c_2("channel_id")
    val channelId: Long,

    @field:a_2
    @field:c_2("playerType")
    val playerType: Int = 0,

    var lastChannelView: LastChannelView? = null
)
