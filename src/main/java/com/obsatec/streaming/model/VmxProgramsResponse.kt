/*
 * Carries a success flag, error code and VmxProgram list from a JSON reply; errorCode and channel
 * lack @Expose, so an Expose-only Gson skips them.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class VmxProgramsResponse(
    @Expose
    @SerializedName("success")
    var success: Boolean = false,

    @Expose
    @SerializedName("data")
    var vmxPrograms: List<VmxProgram> = emptyList(),

    @SerializedName("error_code")
    var errorCode: Int = -1,

    var channel: VmxChannel? = null
)
