/*
 * Gson reads the strings "0" to "4" as these states in declaration order, and writes the same
 * strings back.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

enum class RecordingState {
    @SerializedName("0")
    SCHEDULED,

    @SerializedName("1")
    RECORDING,

    @SerializedName("2")
    RECORDED_AWAITING_COPY,

    @SerializedName("3")
    AVAILABLE_ACTIVE,

    @SerializedName("4")
    RECORDING_FAILED
}
