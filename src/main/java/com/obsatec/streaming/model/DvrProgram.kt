/*
 * Maps a recorded program's JSON record onto Kotlin properties through Gson, where several JSON
 * keys differ from the property names (local_id fills channelNumber, url fills streamUrl). An
 * instance can be written back to JSON with toDvrString or turned into a ProgramDetails with
 * toProgramDetails. That conversion copies most fields across unchanged, replaces missing ids and
 * times with zero and stores the record's id as dvrRecordingId.
 */
package com.obsatec.streaming.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import app.guide.letOrElseSafely

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor, and
 * keys absent from the JSON keep these defaults; seasonNumber therefore stays 0 rather than null.
 */
data class DvrProgram(
    @SerializedName("broadcast_genre")
    var broadcastGenre: List<String>? = null,
    @SerializedName("channel_id")
    var channelId: Long? = null,
    @SerializedName("local_id")
    var channelNumber: String? = null,
    @SerializedName("content_rating")
    var contentRating: List<String>? = null,
    @SerializedName("content_rating_json")
    var contentRatingJson: JsonElement? = null,
    @SerializedName("created")
    var created: String? = null,
    @SerializedName("description")
    var description: String? = null,
    @SerializedName("duration")
    var duration: Long? = null,
    @SerializedName("start_time")
    var startTime: Long? = null,
    @SerializedName("end_time")
    var endTime: Long? = null,
    @SerializedName("episode_number")
    var episodeNumber: Int? = null,
    @SerializedName("episode_title")
    var episodeTitle: String? = null,
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("long_description")
    var longDescription: String? = null,
    @SerializedName("progress")
    var progress: Long? = null,
    @SerializedName("season_number")
    var seasonNumber: Int = 0,
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("icon_url")
    var iconUrl: String? = null,
    @SerializedName("poster_url")
    var posterUrl: String? = null,
    @SerializedName("graphic_url")
    var graphicUrl: String? = null,
    @SerializedName("url")
    var streamUrl: String? = null,
    @SerializedName("year_of_release")
    var yearOfRelease: String? = null,
    @SerializedName("state")
    var recordingState: RecordingState? = null,
    @SerializedName("series_id")
    var seriesId: String? = null,
    @SerializedName("quality_rating")
    var qualityRating: JsonArray? = null,
) {
    fun toDvrString(): String {
        // The last lambda supplies an empty string as the alternative result.
        return letOrElseSafely(
            this,
            {
                // Gson writes each property under its SerializedName key, so channelNumber appears
                // as local_id, and under Gson's default settings null properties are omitted.
                Gson()
                    .toJson(this, object : TypeToken<DvrProgram>() { }.type)
            },
            { "" }
        )
    }

    fun toProgramDetails(): ProgramDetails {
        val p = ProgramDetails()
        p.srcType = 3
        // A missing channel id, start time or end time becomes 0L in the result.
        p.channelId = channelId ?: 0L
        p.channelNumber = channelNumber
        // Defaults this program's own duration to zero when missing
        duration = duration ?: 0L
        p.startTime = startTime ?: 0L
        p.endTime = endTime ?: 0L
        p.title = title
        p.episodeTitle = episodeTitle
        p.description = description
        p.iconUrl = iconUrl
        p.posterUrl = posterUrl
        p.graphicUrl = graphicUrl
        p.yearOfRelease = yearOfRelease
        // seasonNumber is never null, so a missing season becomes the string "0".
        p.seasonNumber = seasonNumber.toString()
        p.episodeNumber = episodeNumber
        p.type = type
        // Only the first genre is kept: [Drama, Comedy] gives Drama, while a null or empty list
        // gives null.
        p.broadcastGenre = broadcastGenre?.firstOrNull()
        p.contentRatings = contentRating
        p.contentRatingJson = contentRatingJson
        p.qualityRating = qualityRating
        p.streamUrl = streamUrl
        p.seriesId = seriesId
        p.recordingState = recordingState
        p.dvrRecordingId = id
        return p
    }
}
