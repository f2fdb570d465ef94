package com.obsatec.streaming.model

import t4.c_2

/**
 * Every field has a default, so an instance can be built with none of its values; recordingSeason
 * alone is non-null and reads as false when unset.
 */
data class DiscoveryItem(
    @c_2("channelId") var channelId: Long? = null,
    @c_2("description") var description: String? = null,
    @c_2("duration") var duration: Int? = null,
    @c_2("dvrRecordingId") var dvrRecordingId: String? = null,
    @c_2("endTime") var endTime: Long? = null,
    @c_2("header") var header: String? = null,
    @c_2("itemText1") var itemText1: String? = null,
    @c_2("itemText2") var itemText2: String? = null,
    @c_2("itemText3") var itemText3: String? = null,
    @c_2("itemText4") var itemText4: String? = null,
    @c_2("item_graphic") var itemGraphic: String? = null,
    @c_2("metadata") var metadata: String? = null,
    @c_2("poster_url") var posterUrl: String? = null,
    @c_2("progress") var progress: Long? = null,
    @c_2("ratings") var ratings: List<String>? = null,
    @c_2("recordingSeason") var recordingSeason: Boolean = false,
    @c_2("startTime") var startTime: Long? = null,
    @c_2("streamUrl") var streamUrl: String? = null,
    @c_2("subheader") var subHeader: String? = null,
    @c_2("seriesId") var seriesId: String? = null,
    @c_2("seasonNumber") var seasonNumber: Int? = null
) {
    /**
     * True only strictly inside startTime..endTime; a null start or end gives false. The clock is
     * read twice, once per bound.
     */
    fun isCurrentlyPlaying(): Boolean = (startTime?.let { it < System.currentTimeMillis() } == true) && (endTime?.let { it > System.currentTimeMillis() } == true)
    /**
     * A null channelId or startTime becomes 0L here, while endTime stays null.
     */
    fun toProgramDetails(channelNumber: String) = ProgramDetails(
        channelId = channelId ?: 0L,
        ratings = ratings,
        episodeName = description,
        endTime = endTime,
        episodeNum = subHeader,
        metadata = metadata,
        startTime = startTime ?: 0L,
        title = header,
        dvrRecordingId = dvrRecordingId,
        streamUrl = streamUrl,
        channelNumber = channelNumber
    )
}
