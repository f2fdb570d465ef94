/*
 * Carries a success flag and one VmxProgram from a JSON reply, defaulting to an empty VmxProgram.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class VmxProgramResponse(
    @Expose
    @SerializedName("success")
    var success: Boolean = false,

    @Expose
    @SerializedName("data")
    var vmxProgram: VmxProgram = VmxProgram()
)
