/*
 * Holds the DVR storage quota and amount used, both defaulting to -1 when not supplied.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class DvrStorage(
    @field:SerializedName("quota")
    var quota: Long = -1,

    @field:SerializedName("used")
    var used: Long = -1
)
