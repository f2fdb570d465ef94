/*
 * Describes one scheduled program on a channel, read from JSON through Gson and stored locally
 * through ObjectBox. Each property maps to a JSON key through @SerializedName, and @Expose marks
 * which of them a Gson set to honour that annotation reads and writes. The primary key pk is
 * assignable, so a value the caller sets is kept as the stored ID.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class VmxProgramEvent (
    @Expose
    @SerializedName("local_id")
    var channelNumber: Int = 0,

    @Expose
    @SerializedName("id")
    var channelId: Long = 0,

    @Expose
    @SerializedName("icon_url")
    var iconUrl: String? = null,

    @Expose
    @SerializedName("start_time")
    var startTime: Long = 0,

    @Expose
    @SerializedName("end_time")
    var endTime: Long = 0,

    @Expose
    @SerializedName("program_id")
    var programId: String = "",

    @Expose
    @SerializedName("title")
    var title: String = "",

    @Expose
    @SerializedName("description")
    var description: String = "",

    @Expose
    @SerializedName("long_description")
    var longDescription: String = "",

    @Expose
    @SerializedName("broadcast_genre")
    var broadcastGenre: String = "",

    @Expose
    @SerializedName("content_rating")
    var contentRating: String? = null,

    @SerializedName("content_rating_json")
    var contentRatingJson: String? = null,

    @Expose
    @SerializedName("quality_rating")
    var qualityRating: String? = null,

    @Expose
    @SerializedName("type")
    var type: String = "",

    @Expose
    @SerializedName("season_number")
    var seasonNumber: String = "",

    @Expose
    @SerializedName("episode_number")
    var episodeNumber: String = "",

    @Expose
    @SerializedName("episode_title")
    var episodeTitle: String = "",

    @Expose
    @SerializedName("year_of_release")
    var yearOfRelease: String = "",

    @Expose
    @SerializedName("graphic")
    var graphic: String = "",

    @Expose
    @SerializedName("recording_prohibited")
    var recordingProhibited: Boolean = false,

    @Expose
    @SerializedName("has_lookback")
    var hasLookback: Boolean = false,

    @Expose
    @SerializedName("has_dvr")
    var hasDvr: Boolean = false,

    var length: Int = 0,
    var originalStartTime: Long = startTime,
    var originalEndTime: Long = endTime,
    @Id(assignable = true)
    var pk: Long = 0

)
