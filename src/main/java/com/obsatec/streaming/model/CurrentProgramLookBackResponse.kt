/*
 * Reply to a current-program lookback, mapped by Gson; data stays null and errorCode -1 unless the
 * JSON sets them.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class CurrentProgramLookBackResponse(

  @SerializedName("data")
  var data: StartOverDetails? = null,

  @SerializedName("success")
  var success: Boolean = false,

  @SerializedName("error_code")
  var errorCode: Int = -1
)
