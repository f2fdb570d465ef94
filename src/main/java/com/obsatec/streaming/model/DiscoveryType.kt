/*
 * Gson maps the JSON strings "0", "1" and "2" to these three constants.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

enum class DiscoveryType {
    @SerializedName("0") CHANNEL,
    @SerializedName("1") SHOWTIMES,
    @SerializedName("2") SERIES
}
