/*
 * Gson fills a search reply's success flag, results and error code, and absent keys keep false, an
 * empty list and -1.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class SearchResponse (
    @SerializedName("success")
    var success: Boolean = false,

    @SerializedName("data")
    var data: List<GlobalSearchData> = emptyList(),

    @SerializedName("error_code")
    var errorCode: Int = -1
)
