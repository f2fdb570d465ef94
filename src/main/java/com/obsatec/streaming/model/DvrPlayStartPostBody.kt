/*
 * Gson writes recordingId under dvr_recording_id, and lastChannelView under its own property name.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DvrPlayStartPostBody (
    @Expose
    @SerializedName("dvr_recording_id")
    val recordingId: String,
    var lastChannelView: LastChannelView? = null
)
