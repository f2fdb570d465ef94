/*
 * Gson-bound pair of an id and a DiscoveryType read from "type".
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class IntentExtra(
    @SerializedName("id")
    var id: String = "",

    @SerializedName("type")
    var discoveryType: DiscoveryType? = null,
)
