/*
 * Wraps a list of PreferredChannel under the data key. channels defaults to an empty list, not
 * null, and errorCode, which has no @Expose, defaults to -1.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PreferredChannelsResponse (
    @Expose @SerializedName("success")
    var success: Boolean = false,

    @Expose @SerializedName("data")
    var channels: List<PreferredChannel> = emptyList(),

    @SerializedName("error_code")
    var errorCode: Int = -1
)
