/*
 * Gson maps this body to the JSON keys dvr_view_id, position, analytics and error_code.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * errorCode defaults to -1, so callers may leave it out.
 */
data class DvrPlayContinuePostBody(
    @Expose
    @SerializedName("dvr_view_id")
    var dvrViewId: Int?,
    @Expose
    @SerializedName("position")
    var position: Long,
    @Expose
    @SerializedName("analytics")
    var analytics: StreamingAnalytics,
@SerializedName("error_code")
var errorCode: Int = -1
)
