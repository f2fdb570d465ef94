/*
 * Gson writes channel_id and start_time, and with Gson's defaults a null start_time is left out.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class ScheduleRecordingPostBody(
    @SerializedName(value = "channel_id")
    var channelId: Long,

    @SerializedName(value = "start_time")
    val eventStartTime: Long?
)
