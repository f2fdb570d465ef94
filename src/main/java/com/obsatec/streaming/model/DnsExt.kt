/*
 * Holds a base string and an alternate list for JSON. Gson skips the transient index, which starts
 * at 0.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DnsExt(
    @Expose @SerializedName("base") val base: String = "",
    @Expose @SerializedName("alt") val altList: ArrayList<String> = ArrayList(),
    @Transient var index: Int = 0
)
