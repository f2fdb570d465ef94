/*
 * Holds one schedule entry read from snake_case JSON keys: channel_id, start_time and end_time,
 * program_id, plus an optional content_rating list and quals string that are both null by default.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class VmxEvent(
    @Expose
    @SerializedName("channel_id")
    var channelId: Long,

    @Expose
    @SerializedName("start_time")
    var startTime: Long,

    @Expose
    @SerializedName("end_time")
    var endTime: Long,

    @Expose
    @SerializedName("program_id")
    var programId: String,

    @Expose
    @SerializedName("content_rating")
    var contentRating: List<String>? = null,

    @Expose
    @SerializedName("quals")
    var quals: String? = null
)
