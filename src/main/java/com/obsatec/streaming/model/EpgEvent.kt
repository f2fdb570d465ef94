/*
 * Holds one programme entry of the guide as a mutable data class; every property has a default, so
 * an instance can be built with no arguments and filled in field by field.
 */
package com.obsatec.streaming.model

data class EpgEvent(
    var programId: String = "",
    var channelId: Long = 0,
    var startTime: Long = 0,
    var endTime: Long = 0,
    var title: String = "",
    var description: String = "",
    var hasLookback: Boolean = false,
    var hasDvr: Boolean = false,
    var graphic: String = "",
    var longDescription: String = "",
    var broadcastGenre: String? = null,
    var contentRating: MutableList<String>? = null,
    var episodeNumber: Int? = null,
    var episodeTitle: String? = null,
    var seasonNumber: String? = null,
    var type: String? = null,
    var yearOfRelease: String? = null,
    var widthModifier: Float = 0f
)
