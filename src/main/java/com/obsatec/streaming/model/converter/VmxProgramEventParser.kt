/*
 * Builds a VmxProgramEvent from a guide JSON object. Each attribute is assigned only when
 * getAttributeOrNull and the typed getter give a non-null value. The content_rating entry is kept
 * as the JSON text of its array, while the quality and content_rating_json entries go through
 * getStringOrEmpty. After parsing, length, the original times and pk are derived from the parsed
 * startTime, endTime and channelId.
 */
package com.obsatec.streaming.model.converter

import app.guide.DeviceInfo
import app.guide.getAttributeOrNull
import app.guide.getStringOrEmpty
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.obsatec.streaming.model.VmxProgramEvent
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

class VmxProgramEventParser : JsonDeserializer<VmxProgramEvent> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): VmxProgramEvent = VmxProgramEvent().apply {
        json?.asJsonObject?.let { jObject ->
            jObject.getAttributeOrNull("id")?.asLong?.let { channelId = it }
            jObject.getAttributeOrNull("local_id")?.asInt?.let { channelNumber = it }
            jObject.getAttributeOrNull("icon_url")?.asString?.let { iconUrl = it }
            jObject.getAttributeOrNull("start_time")?.asLong?.let { startTime = it }
            jObject.getAttributeOrNull("end_time")?.asLong?.let { endTime = it }
            jObject.getAttributeOrNull("program_id")?.asString?.let { programId = it }
            jObject.getAttributeOrNull("title")?.asString?.let { title = it }
            jObject.getAttributeOrNull("description")?.asString?.let { description = it }
            jObject.getAttributeOrNull("long_description")?.asString?.let { longDescription = it }
            jObject.getAttributeOrNull("broadcast_genre")?.asString?.let { broadcastGenre = it }
            jObject.getAttributeOrNull("type")?.asString?.let { type = it }
            jObject.getAttributeOrNull("quality_rating")?.let {
                qualityRating = it.getStringOrEmpty(0, "rating")
            }
            jObject.getAttributeOrNull("content_rating")?.let {
                // asJsonArray throws if this key holds anything other than an array.
                contentRating = it.asJsonArray.toString()
            }
            jObject.getAttributeOrNull("content_rating_json")?.let {
                contentRatingJson = it.getStringOrEmpty(0, "rating")
            }
            jObject.getAttributeOrNull("season_number")?.asString?.let { seasonNumber = it }
            jObject.getAttributeOrNull("episode_number")?.asString?.let { episodeNumber = it }
            jObject.getAttributeOrNull("episode_title")?.asString?.let { episodeTitle = it }
            jObject.getAttributeOrNull("year_of_release")?.asString?.let { yearOfRelease = it }
            jObject.getAttributeOrNull("graphic")?.asString?.let { graphic = it }
            jObject.getAttributeOrNull("recording_prohibited")?.asBoolean?.let { recordingProhibited = it }
            jObject.getAttributeOrNull("has_lookback")?.asBoolean?.let { hasLookback = it }
            jObject.getAttributeOrNull("has_dvr")?.asBoolean?.let { hasDvr = it }
        }
        // Derived values are computed from the parsed times, even when nothing was parsed
        length = DeviceInfo.minutesToPx(
            TimeUnit.MILLISECONDS.toMinutes(endTime - startTime).toInt()
        )
        // The length above uses whole minutes: 5,400,000 ms between start and end gives 90
        // minutes, and toMinutes truncates, so 90,000 ms gives 1.
        originalStartTime = startTime
        originalEndTime = endTime
        // Example: startTime 1,000,000 and channelId 5 give pk 1,000,005.
        pk = startTime + channelId
    }

}
