/*
 * Gson request body for a DVR license call, written under the snake_case keys shown.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Callers must pass dvrViewId and payload; only drmScheme has a default.
 */
data class DvrGetLicensePostBody(
    @Expose @SerializedName(value = "dvr_view_id") val dvrViewId: Int?,
    @Expose @SerializedName(value = "drm_scheme") var drmScheme: String? = null,
    @Expose @SerializedName(value = "payload") var payload: String
)
