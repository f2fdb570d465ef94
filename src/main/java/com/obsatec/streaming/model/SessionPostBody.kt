/*
 * Request body for a session call, serialized by Gson with snake_case JSON keys.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The nested analytics object serializes under its Kotlin property names, since SessionAnalytics
 * has no SerializedName.
 */
data class SessionPostBody(
    @SerializedName("name")
    @Expose
    val name: String?,
    @SerializedName("password")
    @Expose
    val password: String?,
    @SerializedName("player_type")
    @Expose
    val playerType: Int,
    @SerializedName("session_analytics")
    @Expose
    val sessionAnalytics: SessionAnalytics?,

    )
