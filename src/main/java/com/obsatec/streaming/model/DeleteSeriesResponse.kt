/*
 * Reply to a series deletion; success stays false and errorCode -1 until the JSON sets them.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class DeleteSeriesResponse(
   @SerializedName("success")
   var success: Boolean = false,

   @SerializedName("error_code")
   var errorCode: Int = -1
)
