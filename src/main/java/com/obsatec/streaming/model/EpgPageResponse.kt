/*
 * Models a guide page reply; Gson fills errorCode from the JSON key error_code.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class EpgPageResponse(
    var success: Boolean = false,
    var data: Data = Data(),
    @SerializedName("error_code")
    var errorCode: Int = -1
)
