/*
 * Wraps a channel-list reply, where the JSON key data fills channels and defaults to an empty
 * list.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class VmxChannelsResponse(

    @Expose
    @SerializedName("success")
    var success: Boolean = false,

    @Expose
    @SerializedName("data")
    var channels: List<VmxChannel> = emptyList(),

    @SerializedName("error_code")
    var errorCode: Int = -1,

    @SerializedName("msg")
    var message: String = ""
)
