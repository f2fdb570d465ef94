/*
 * Converts VmxChannel to and from a flat JSON object whose keys are the companion constants.
 * Reading copies each present, non-null key onto a new VmxChannel and then overwrites mimeType
 * with a fixed content type. Writing emits every field, including mimeType. Because of the
 * overwrite, a round trip always ends with the fixed mimeType, whatever the JSON held.
 */
package com.obsatec.streaming.model.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.obsatec.streaming.model.VmxChannel
import java.lang.reflect.Type

class VmxChannelParser : JsonDeserializer<VmxChannel>, JsonSerializer<VmxChannel> {
    companion object {
        internal val ID = "id"
        internal val NAME = "name"
        internal val NUMBER = "number"
        internal val ICON_URL = "iconUrl"
        internal val POSTER_URL = "posterUrl"
        internal val VIDEO_SOURCE = "videoSrc"
        internal val VIDEO_TYPE = "videoType"
        internal val DRM_SCHEME = "drmScheme"
        internal val STREAM_ID = "streamId"
        internal val STRATEGY = "strategy"
        internal val DURATION = "duration"
        internal val CHANNEL_URI = "channelUri"
        internal val SEGMENT_SIZE = "segmentSize"
        /**
         * Written by serialize, but deserialize never reads this key.
         */
        internal val MIME_TYPE = "mimeType"
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): VmxChannel = VmxChannel().apply {
        // The fixed mimeType is set inside this block, so a null element yields a channel that
        // keeps its default mimeType.
        json?.asJsonObject?.let { jObject ->
            if (jObject.has(ID) && !jObject.get(ID).isJsonNull) id = jObject.get(ID).asLong
            if (jObject.has(NAME) && !jObject.get(NAME).isJsonNull) name = jObject.get(NAME).asString
            if (jObject.has(NUMBER) && !jObject.get(NUMBER).isJsonNull) number = jObject.get(NUMBER).asInt
            if (jObject.has(ICON_URL) && !jObject.get(ICON_URL).isJsonNull) iconUrl = jObject.get(ICON_URL).asString
            if (jObject.has(POSTER_URL) && !jObject.get(POSTER_URL).isJsonNull) posterUrl = jObject.get(POSTER_URL).asString
            if (jObject.has(VIDEO_SOURCE) && !jObject.get(VIDEO_SOURCE).isJsonNull) videoSrc =
                jObject.get(VIDEO_SOURCE).asString
            if (jObject.has(VIDEO_TYPE) && !jObject.get(VIDEO_TYPE).isJsonNull) videoType =
                jObject.get(VIDEO_TYPE).asInt
            if (jObject.has(DRM_SCHEME) && !jObject.get(DRM_SCHEME).isJsonNull) drmScheme =
                jObject.get(DRM_SCHEME).asString
            if (jObject.has(STREAM_ID) && !jObject.get(STREAM_ID).isJsonNull) streamId = jObject.get(STREAM_ID).asInt
            if (jObject.has(STRATEGY) && !jObject.get(STRATEGY).isJsonNull) strategy = jObject.get(STRATEGY).asInt
            if (jObject.has(DURATION) && !jObject.get(DURATION).isJsonNull) duration = jObject.get(DURATION).asLong
            if (jObject.has(CHANNEL_URI) && !jObject.get(CHANNEL_URI).isJsonNull) channelUri =
                jObject.get(CHANNEL_URI).asString
            if (jObject.has(SEGMENT_SIZE) && !jObject.get(SEGMENT_SIZE).isJsonNull) segmentSize =
                jObject.get(SEGMENT_SIZE).asLong
            // Runs after all the field copies and ignores the input, so any mimeType key in the
            // JSON has no effect.
            mimeType = "vnd.android.cursor.item/vnd.obsatec.tvinput.stream"
        }
    }

    override fun serialize(
        src: VmxChannel?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = JsonObject().apply {
        // A null source gives an empty JSON object, not JsonNull.
        if (src != null) {
            // addProperty stores a null value as JsonNull, which deserialize skips, so a field
            // that is null here is read back at its default.
            addProperty(ID, src.id)
            addProperty(NAME, src.name)
            addProperty(NUMBER, src.number)
            addProperty(ICON_URL, src.iconUrl)
            addProperty(POSTER_URL, src.posterUrl)
            addProperty(VIDEO_SOURCE, src.videoSrc)
            addProperty(VIDEO_TYPE, src.videoType)
            addProperty(DRM_SCHEME, src.drmScheme)
            addProperty(STREAM_ID, src.streamId)
            addProperty(STRATEGY, src.strategy)
            addProperty(DURATION, src.duration)
            addProperty(CHANNEL_URI, src.channelUri)
            addProperty(SEGMENT_SIZE, src.segmentSize)
            addProperty(MIME_TYPE, src.mimeType)
        }
    }
}
