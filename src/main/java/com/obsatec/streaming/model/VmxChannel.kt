package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.objectbox.annotation.Entity

/**
 * Parsed by Gson and stored by ObjectBox from the same fields. isBlocked is transient, so
 * ObjectBox does not persist it and Gson skips it by default; after loading it holds its default.
 * A no-argument call gives empty strings, videoType and streamId 1 and an empty mimeType, not the
 * primary-constructor defaults.
 */
@Entity
class VmxChannel(
    /**
     * The ID of the channel.
     */
    @Expose
    @SerializedName("id")
    var id: Long = 0,

    /**
     * The channel name.
     */
    @Expose
    @SerializedName("name")
    var name: String? = null,

    /**
     * The channel number.
     */
    @Expose
    @SerializedName("number")
    var number: Int? = null,

    /**
     * The channel icon URL.
     */
    @Expose
    @SerializedName("iconUrl")
    var iconUrl: String? = null,

    /**
     * The channel poster URL.
     */
    @Expose
    @SerializedName("posterUrl")
    var posterUrl: String? = null,

    /**
     * The video source of the channel.
     */
    @Expose
    @SerializedName("videoSrc")
    var videoSrc: String? = null,

    @Expose
    @SerializedName("videoType")
    var videoType: Int? = null,

    @Expose
    @SerializedName("drmScheme")
    var drmScheme: String? = null,

    @Expose
    @SerializedName("streamId")
    var streamId: Int? = null,

    @Expose
    @SerializedName("strategy")
    var strategy: Int? = null,

    @Expose
    @SerializedName("duration")
    var duration: Long? = null,

    @Expose
    @SerializedName("channelUri")
    var channelUri: String? = null,

    @Expose
    @SerializedName("segmentSize")
    var segmentSize: Long = 2300,

    @Expose
    @SerializedName("mimeType")
    var mimeType: String = "vnd.android.cursor.item/vnd.obsatec.tvinput.stream",

    @Transient
    var isBlocked: Boolean = false
) {
    // No-arg constructor filling in empty values instead of the defaults above
    constructor() : this(0L, "", 0, "", "", "", 1, "", 1, 0, 0L, "", 2300L, "", false)
}
