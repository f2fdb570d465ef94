package com.obsatec.streaming.model

import s4.h_2
import s4.k_2
import t4.a_2
import t4.c_2

data class ProgramDetails(

    @Transient
    var srcType: Int = 0,

    @c_2("channel_id")
    var channelId: Long = 0L,

    @c_2("channel_name")
    var channelName: String? = null,

    @c_2("local_id")
    var channelNumber: String? = null,

    @c_2("broadcast_genre")
    var broadcastGenre: String?= null,

    @c_2("content_rating")
    var contentRatings: List<String>? = null,

    @c_2("content_rating_json")
    var contentRatingJson: k_2?= null,

    @c_2("description")
    var description: String?= null,

    @c_2("end_time")
    var endTime: Long?= null,

    @c_2("episode_number")
    var episodeNumber: Int?= null,

    @c_2("episode_title")
    var episodeTitle: String?= null,

    @c_2("icon_url")
    var iconUrl: String?= null,

    @c_2("poster_url")
    var posterUrl: String?= null,

    @c_2("graphic_url")
    var graphicUrl: String?= null,

    @c_2("program_id")
    var programId: String?= null,

    @c_2("recording_id")
    var recordingId: String?= null,

    @c_2("recording_prohibited")
    var recordingProhibited: Boolean?= null,

    @c_2("season_number")
    var seasonNumber: String?= null,

    @c_2("start_time")
    var startTime: Long = 0L,

    @c_2("title")
    var title: String?= null,

    @c_2("type")
    var type: String?= null,

    @c_2("year_of_release")
    var yearOfRelease: String?= null,

    @c_2("dvr_recording_id")
    var dvrRecordingId: String?= null,

    @c_2("dvr_recording_state")
    var recordingState: RecordingState?= null,

    @c_2("url")
    var streamUrl: String?= null,

    @c_2("series_id")
    var seriesId: String?= null,

    @a_2
    @c_2("quality_rating")
    var qualityRating: h_2?= null,

    var metaDataText: String?= null
) {

    // Builds a new DvrProgram on each call. Channel name, start and end times, content ratings and
    // recording flags are not carried over.
    fun toDvrProgram(): DvrProgram {
        val program = DvrProgram()
        // The DvrProgram id comes from dvrRecordingId, not from programId or recordingId, so it
        // stays null for an item with no DVR recording.
        program.id = dvrRecordingId
        program.channelId = channelId
        program.title = title
        program.episodeTitle = episodeTitle
        program.description = description
        program.iconUrl = iconUrl
        program.posterUrl = posterUrl
        program.yearOfRelease = yearOfRelease
        // A season number that is null or not a whole number, such as "S2", becomes 0 rather than
        // null.
        program.seasonNumber = seasonNumber?.toIntOrNull() ?: 0
        program.episodeNumber = episodeNumber
        program.type = type
        program.broadcastGenre = broadcastGenre?.split("") ?: listOf()
        // Resets this item's own ratings, not the DvrProgram's
        contentRatings = listOf()
        program.contentRatingJson = contentRatingJson
        program.qualityRating = qualityRating
        program.streamUrl = streamUrl
        program.seriesId = seriesId
        program.recordingState = recordingState
        return program
    }
}
