/*
 * Configuration record mapped by Gson: a success flag, two integer ids and a set of string
 * settings under keys such as portal, ntp1, epg and launcher.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field is a var, so code holding a parsed Config can change it in place.
 */
data class Config(
  @Expose @SerializedName("success") var success: Boolean = true,
  @Expose @SerializedName("id") var id: Int = 0,
  @Expose @SerializedName("name") var name: String = "",
  @Expose @SerializedName("config") var config: String = "",
  @Expose @SerializedName("portal") var portal: String = "",
  @Expose @SerializedName("licensing") var licensing: String = "",
  @Expose @SerializedName("upgrade") var upgrade: String = "",
  @Expose @SerializedName("ntp1") var ntp1: String = "",
  @Expose @SerializedName("ntp2") var ntp2: String = "",
  @Expose @SerializedName("ads") var ads: String = "",
  @Expose @SerializedName("news") var news: String = "",
  @Expose @SerializedName("epg") var epg: String = "",
  @Expose @SerializedName("weather") var weather: String = "",
  @Expose @SerializedName("assets") var assets: String = "",
  @Expose @SerializedName("appstore") var appStore: String = "",
  @Expose @SerializedName("launcher") var launcher: String = "",
  @Expose @SerializedName("account_group_id") var accountGroupId: Int = 0
)
