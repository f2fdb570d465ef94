/*
 * Holds one channel entry that Gson reads from JSON. Each key is mapped through @SerializedName
 * and marked @Expose. Every property is nullable and defaults to null, so a key missing from the
 * JSON stays null instead of failing.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and Gson can
 * keep those defaults. content_rating arrives as a JSON array of strings, start_time and end_time
 * are read as Long, and duration is read as Double.
 */
data class PreferredChannel(
    @Expose @SerializedName("channel_id")
    var channelId: Long? = null,

    @Expose @SerializedName("duration")
    var duration: Double? = null,

    @Expose @SerializedName("icon_url")
    var iconUrl: String? = null,

    @Expose @SerializedName("poster_url")
    var posterUrl: String? = null,

    @Expose @SerializedName("title")
    var title: String? = null,

    @Expose @SerializedName("description")
    var description: String? = null,

    @Expose @SerializedName("season_number")
    val seasonNumber: Int? = null,

    @Expose @SerializedName("episode_number")
    val episodeNumber: Int? = null,

    @Expose @SerializedName("episode_title")
    val episodeTitle: String? = null,

    @Expose @SerializedName("content_rating")
    var rating: List<String>? = null,

    @Expose @SerializedName("broadcast_genre")
    var genre: String? = null,

    @Expose @SerializedName("sort_order")
    var sortOrder: Int? = null,

    @Expose @SerializedName("type")
    var type: String? = null,

    @Expose @SerializedName("start_time")
    val startTime: Long? = null,

    @Expose @SerializedName("end_time")
    val endTime: Long? = null,

    @Expose @SerializedName("live")
    val live: Boolean? = null,

    @Expose @SerializedName("year_of_release")
    val yearOfRelease: Int? = null
)
