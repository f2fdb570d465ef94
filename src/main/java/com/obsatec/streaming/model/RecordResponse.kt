/*
 * Gson maps a recording reply onto these fields. Every field has a default, so keys missing from
 * the JSON keep false, -1, an empty message and a fresh DvrStorage.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class RecordResponse(
    @SerializedName("data")
    var recordData: RecordData? = null,

    @SerializedName("storage")
    var storage: DvrStorage = DvrStorage(),

    @SerializedName("success")
    var success: Boolean = false,

    @SerializedName("error_code")
    var errorCode: Int = -1,

    @SerializedName("msg")
    var msg: String = ""

)
