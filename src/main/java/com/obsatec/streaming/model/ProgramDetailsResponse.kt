/*
 * Maps a program-details reply. channel is @Transient, so Gson skips it: it stays null unless code
 * assigns it.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class ProgramDetailsResponse(
    @SerializedName("data")
    var programDetails: ProgramDetails? = null, @SerializedName("success")
    var success: Boolean = false, @SerializedName("error_code")
    var errorCode: Int = -1, @Transient
    var channel: VmxChannel? = null
)
