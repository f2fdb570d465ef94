/*
 * Holds one search result as Gson reads it, with each property bound to a snake_case JSON key
 * through @SerializedName. The JSON key "id" fills channelId, and intentExtra is kept as a plain
 * String.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor, and keys missing
 * from the JSON keep null or an empty contentRating list.
 */
data class GlobalSearchData(
    @SerializedName("id")
    var channelId: String? = null,

    @SerializedName("start_time")
    var startTime: Long? = null,

    @SerializedName("end_time")
    var endTime: Long? = null,

    @SerializedName("icon_url")
    var iconUrl: String? = null,

    @SerializedName("poster_url")
    var posterUrl: String? = null,

    @SerializedName("title")
    var title: String? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("description")
    var description: String? = null,

    @SerializedName("content_rating")
    var contentRating: List<String> = emptyList(),

    @SerializedName("broadcast_genre")
    var broadcastGenre: String? = null,

    @SerializedName("type")
    var type: String? = null,



    @SerializedName("season_number")
    var seasonNumber: Int? = null,

    @SerializedName("episode_number")
    var episodeNumber: Int? = null,

    @SerializedName("episode_title")
    var episodeTitle: String? = null,

    @SerializedName("intent_extra")
    var intentExtra: String? = null,

    )
