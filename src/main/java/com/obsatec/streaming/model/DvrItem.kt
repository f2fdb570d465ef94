/*
 * Groups a program's title, channel, timing, ratings, episodes, series id and RecordingState into
 * one mutable record.
 */
package com.obsatec.streaming.model

import com.google.gson.JsonElement

/**
 * All properties have defaults, so it can be built empty; only programRating is non-null, at 0.0f.
 */
data class DvrItem(
    var programTitle: String? = null,
    var programUrl: String? = null,
    var programType: String? = null,

    var channelId: Long? = null,
    var startTime: Long? = null,

    var programGenre: String? = null,
    var contentRating: List<String>? = null,
    var contentRatingJson: JsonElement? = null,

    var programRating: Float = 0.0f,
    var programDuration: Long? = null,
    var programChannelUrls: String? = null,
    var programDescription: String? = null,
    var episodes: ArrayList<DvrEpisode>? = null,
    var seriesId: String? = null,
    var scheduled: RecordingState?=null
)
