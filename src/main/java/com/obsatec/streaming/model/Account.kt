/*
 * Account flags mapped by Gson, where missing keys keep the defaults 0 and false.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Account(
    @Expose @SerializedName("dev_mode") val devMode: Int = 0,
    @Expose @SerializedName("dvr_enabled") val dvrEnabled: Boolean = false
)
