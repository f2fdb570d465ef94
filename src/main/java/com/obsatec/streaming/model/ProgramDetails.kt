/*
 * Holds one program's guide and recording details, filled by Gson from JSON keys named in
 * @SerializedName; metaDataText has no annotation and so is read under its own property name.
 * srcType is marked @Transient, so Gson skips it and it must be set in code. toDvrProgram then
 * copies a subset of these fields into a DvrProgram.
 */
package com.obsatec.streaming.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every constructor property has a default, so Kotlin also generates a no-argument constructor.
 * The data class equals and hashCode compare all properties, srcType and metaDataText included.
 */
data class ProgramDetails(

    @Transient
    var srcType: Int = 0,

    @SerializedName("channel_id")
    var channelId: Long = 0L,

    @SerializedName("channel_name")
    var channelName: String? = null,

    @SerializedName("local_id")
    var channelNumber: String? = null,

    @SerializedName("broadcast_genre")
    var broadcastGenre: String?= null,

    @SerializedName("content_rating")
    var contentRatings: List<String>? = null,

    @SerializedName("content_rating_json")
    var contentRatingJson: JsonElement?= null,

    @SerializedName("description")
    var description: String?= null,

    @SerializedName("end_time")
    var endTime: Long?= null,

    @SerializedName("episode_number")
    var episodeNumber: Int?= null,

    @SerializedName("episode_title")
    var episodeTitle: String?= null,

    @SerializedName("icon_url")
    var iconUrl: String?= null,

    @SerializedName("poster_url")
    var posterUrl: String?= null,

    @SerializedName("graphic_url")
    var graphicUrl: String?= null,

    @SerializedName("program_id")
    var programId: String?= null,

    @SerializedName("recording_id")
    var recordingId: String?= null,

    @SerializedName("recording_prohibited")
    var recordingProhibited: Boolean?= null,

    @SerializedName("season_number")
    var seasonNumber: String?= null,

    @SerializedName("start_time")
    var startTime: Long = 0L,

    @SerializedName("title")
    var title: String?= null,

    @SerializedName("type")
    var type: String?= null,

    @SerializedName("year_of_release")
    var yearOfRelease: String?= null,

    @SerializedName("dvr_recording_id")
    var dvrRecordingId: String?= null,

    @SerializedName("dvr_recording_state")
    var recordingState: RecordingState?= null,

    @SerializedName("url")
    var streamUrl: String?= null,

    @SerializedName("series_id")
    var seriesId: String?= null,

    @Expose
    @SerializedName("quality_rating")
    var qualityRating: JsonArray?= null,

    var metaDataText: String?= null
) {

    // Builds a new DvrProgram on each call. Channel name, start and end times and recording flags
    // are not carried over.
    fun toDvrProgram(): DvrProgram {
        val program = DvrProgram()
        // The DvrProgram id comes from dvr_recording_id, not from recording_id or program_id, so
        // it stays null when the JSON lacks that key.
        program.id = dvrRecordingId
        program.channelId = channelId
        program.title = title
        program.episodeTitle = episodeTitle
        program.description = description
        program.iconUrl = iconUrl
        program.posterUrl = posterUrl
        program.yearOfRelease = yearOfRelease
        // seasonNumber arrives as a String: "3" gives 3, while null or a non-numeric value such as
        // "S3" gives 0. A 0 here therefore cannot be told apart from a missing season.
        program.seasonNumber = seasonNumber?.toIntOrNull() ?: 0
        // Unlike the season, the episode number is passed through as a nullable Int with no
        // default.
        program.episodeNumber = episodeNumber
        program.type = type
        // Genres joined with ", ", as the DVR list joins them, become one entry each.
        program.broadcastGenre = broadcastGenre?.split(", ") ?: listOf()
        program.contentRating = contentRatings
        program.contentRatingJson = contentRatingJson
        program.qualityRating = qualityRating
        // The stream URL is read from the JSON key "url".
        program.streamUrl = streamUrl
        program.seriesId = seriesId
        program.recordingState = recordingState
        return program
    }
}
