package com.obsatec.streaming.model

import t4.a_2
import t4.c_2

/**
 * payload is required and non-null; dvrViewId must be passed but may be null.
 */
data class DvrGetLicensePostBody(
    @a_2 @c_2(value = "dvr_view_id") val dvrViewId: Int?,
    @a_2 @c_2(value = "drm_scheme") var drmScheme: String? = null,
    @a_2 @c_2(value = "payload") var payload: String
)
