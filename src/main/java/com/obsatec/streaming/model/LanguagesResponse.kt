/*
 * Response envelope carrying a success flag, the language list and an error code.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LanguagesResponse (

    @Expose
    @SerializedName("success")
    var success: Boolean = false,

    @Expose
    @SerializedName("data")
    var languages: List<Language> = emptyList(),

    @SerializedName("error_code")
    var errorCode: Int = -1
)
