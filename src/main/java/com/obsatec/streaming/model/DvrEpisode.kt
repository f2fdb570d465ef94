/*
 * Holds one episode's display metadata, parent program, playback progress and recording state.
 */
package com.obsatec.streaming.model

/**
 * Every field has a default; season and rating fall back to zero rather than null.
 */
data class DvrEpisode(
    var dvrProgram: DvrProgram? = null,
    var episodeId: String? = null,
    var episodeTitle: String? = null,
    var episodeNumber: Int? = null,
    var seasonNumber: Int = 0,
    var episodeDescription: String? = null,
    var episodeLongDescription: String? = null,
    var episodeImageUrl: String? = null,
    var episodeDuration: Long? = null,
    var episodeRating: Float = 0f,
    var progress: Long? = null,
    var scheduled: RecordingState? = null
)
