/*
 * One language entry as Gson reads it, with ISO codes from iso239_1 and iso239_2 and the subtitles
 * flag held in cc.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Language(

    @Expose
    @SerializedName("id")
    var id: Long? = null,

    @Expose
    @SerializedName("short_name")
    var short_name: String? = null,

    @Expose
    @SerializedName("name")
    var name: String? = null,

    @Expose
    @SerializedName("iso239_1")
    var isoShort: String? = null,

    @Expose
    @SerializedName("subtitles")
    var cc: Boolean? = null,

    @Expose
    @SerializedName("sap")
    var sap: Boolean? = null,

    @Expose
    @SerializedName("priority")
    var priority: Int? = 0,

    @Expose
    @SerializedName("iso239_2")
    var isoLong: String? = null
)
