/*
 * Holds a schedule reply as Gson reads it: a success flag, the event list under "data" and an
 * error code.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class VmxScheduleResponse(
    @Expose
    @SerializedName("success")
    var success: Boolean = false,
    @Expose
    @SerializedName("data")
    var schedule: List<VmxEvent> = listOf(),
    @SerializedName("error_code")
    var errorCode: Int = -1
)
