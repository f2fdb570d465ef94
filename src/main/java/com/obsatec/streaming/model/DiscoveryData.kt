/*
 * Discovery rows from JSON: each row key maps to a list of DiscoveryItem.
 */
package com.obsatec.streaming.model

import java.util.ArrayList
import java.util.LinkedHashMap

import com.google.gson.annotations.SerializedName

data class DiscoveryData(
  @SerializedName("rows")
  var rows: LinkedHashMap<String, ArrayList<DiscoveryItem>> = LinkedHashMap(),
  @SerializedName("intent_type")
  var intentType: DiscoveryType? = null
)
