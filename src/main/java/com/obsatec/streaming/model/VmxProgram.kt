package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The objects in this class store specific information about a program, movie or other type of media.
 */
data class VmxProgram(
    /**
     * Unique ID of this object.
     */
    @SerializedName("id")
    @Expose
    var id: String = "",
    /**
     * Title of the show.
     */
    @SerializedName("title")
    @Expose
    var title: String? = null,
    /**
     * Season name of the show.
     */
    @SerializedName("season_title")
    @Expose
    var seasonTitle: String? = null,
    /**
     * Season number of the show.
     */
    @SerializedName("season_number")
    @Expose
    var seasonNumber: String? = null,
    /**
     * Title of the episode.
     */
    @SerializedName("episode_title")
    @Expose
    var episodeTitle: String? = null,
    /**
     * Episode number of the program.
     */
    @SerializedName("episode_number")
    @Expose
    var episodeNumber: String? = null,
    /**
     * A concise and human readable summary of the media content.
     */
    @SerializedName("description")
    @Expose
    var description: String? = null,
    /**
     * Long form summary about the media.
     */
    @SerializedName("long_description")
    @Expose
    var longDescription: String? = null,
    /**
     * URI of the poster art of the program.
     */
    @SerializedName("posterart_uri")
    @Expose
    var posterartUri: String? = null,
    /**
     * URI of the thumbnail of the media.
     */
    @SerializedName("thumbnail_uri")
    @Expose
    var thumbnailUri: String? = null,
    /**
     * Start time of the program.
     */
    @SerializedName("start_time")
    @Expose
    var startTime: Long = 0,
    /**
     * End time of the program.
     */
    @SerializedName("end_time")
    @Expose
    var endTime: Long = 0,
    /**
     * Broadcast genres for programs.
     */
    @SerializedName("broadcast_genre")
    @Expose
    var broadcastGenre: MutableList<String>? = null,
    /**
     * Canonical genres for programs.
     */
    @SerializedName("canonical_genre")
    @Expose
    var canonicalGenre: MutableList<String>? = null,
    /**
     * Content rating for the program as assigned by a rating board, e.g. "CA_TV:8PG".
     */
    @SerializedName("content_rating")
    @Expose
    var contentRating: MutableList<String>? = null,
    /**
     * List of audio language codes of the program.
     */
    @SerializedName("audio_languages")
    @Expose
    var audioLanguages: MutableList<String>? = null,
    /**
     * Flag indicating if the program is protected against recording.
     */
    @SerializedName("recording_prohibited")
    @Expose
    var recordingProhibited: Boolean? = null,
    /**
     * Flag indicating if the program is searchable.
     */
    @SerializedName("searchable")
    @Expose
    var searchable: Boolean? = null
)
