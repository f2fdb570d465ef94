/*
 * Gson model for start-over details.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key url fills lookBackUrl, and channelId has no default, so it must be passed.
 */
data class StartOverDetails(
    @SerializedName("url")
    var lookBackUrl: String? = null,

    @SerializedName("channel_id")
    val channelId: Long?,

    @SerializedName("start_time")
    var startTime: Long? = null,
)
