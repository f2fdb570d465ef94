/*
 * Parses one discovery entry from JSON via Gson, with every field optional except recordingSeason.
 * It answers whether its time window covers the current clock, and converts itself into
 * ProgramDetails for the given channel number.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class DiscoveryItem(
    @SerializedName("channelId") var channelId: Long? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("duration") var duration: Int? = null,
    @SerializedName("dvrRecordingId") var dvrRecordingId: String? = null,
    @SerializedName("endTime") var endTime: Long? = null,
    @SerializedName("header") var header: String? = null,
    @SerializedName("itemText1") var itemText1: String? = null,
    @SerializedName("itemText2") var itemText2: String? = null,
    @SerializedName("itemText3") var itemText3: String? = null,
    @SerializedName("itemText4") var itemText4: String? = null,
    @SerializedName("item_graphic") var itemGraphic: String? = null,
    @SerializedName("metadata") var metadata: String? = null,
    @SerializedName("poster_url") var posterUrl: String? = null,
    @SerializedName("progress") var progress: Long? = null,
    @SerializedName("ratings") var ratings: List<String>? = null,
    @SerializedName("recordingSeason") var recordingSeason: Boolean = false,
    @SerializedName("startTime") var startTime: Long? = null,
    @SerializedName("streamUrl") var streamUrl: String? = null,
    @SerializedName("subheader") var subHeader: String? = null,
    @SerializedName("seriesId") var seriesId: String? = null,
    @SerializedName("seasonNumber") var seasonNumber: Int? = null
) {
    /**
     * Both bounds are strict and read the clock separately. A null startTime or endTime gives
     * false. With start 1000, end 2000: now 1500 gives true, and now 2000 gives false.
     */
    fun isCurrentlyPlaying(): Boolean = (startTime?.let { it < System.currentTimeMillis() } == true) && (endTime?.let { it > System.currentTimeMillis() } == true)
    /**
     * A null channelId or startTime becomes 0L. episodeNumber is subHeader parsed as an Int, so
     * "7" gives 7 and "S1E2" gives null. seriesId, seasonNumber, posterUrl, itemGraphic, progress,
     * duration and recordingSeason are not carried over.
     */
    fun toProgramDetails(channelNumber: String) = ProgramDetails(
        channelId = channelId ?: 0L,
        contentRatings = ratings,
        episodeTitle = description,
        endTime = endTime,
        episodeNumber = subHeader?.toIntOrNull(),
        metaDataText = metadata,
        startTime = startTime ?: 0L,
        title = header,
        dvrRecordingId = dvrRecordingId,
        streamUrl = streamUrl,
        channelNumber = channelNumber
    )
}
