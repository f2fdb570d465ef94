/*
 * Wraps the discovery payload with a success flag and an error code, which default to empty data,
 * false and -1.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class DiscoveryResponse(
    @SerializedName("data") var discoveryData: DiscoveryData = DiscoveryData(),
    @SerializedName("success") var success: Boolean = false,
    @SerializedName("error_code") var errorCode: Int = -1
)
