/*
 * Converts a program-event reply to and from JSON under the keys error_code, success, data and
 * channel. The scalar fields are copied directly. The event list and the channel go through the
 * Gson context, so whatever adapters are registered for VmxProgramEvent and VmxChannel build or
 * write each element.
 */
package com.obsatec.streaming.model.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.VmxProgramEventResponse
import java.lang.reflect.Type

class VmxProgramEventResponseParser : JsonDeserializer<VmxProgramEventResponse>,
    JsonSerializer<VmxProgramEventResponse> {
    companion object {
        internal val ERROR = "error_code"
        internal val SUCCESS = "success"
        internal val DATA = "data"
        internal val CHANNEL = "channel"
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): VmxProgramEventResponse {
        return VmxProgramEventResponse().apply {
            json?.asJsonObject?.let { jObject ->
                if (jObject.has(ERROR) && !jObject.get(ERROR).isJsonNull) errorCode = jObject.get(ERROR).asInt
                if (jObject.has(DATA) && !jObject.get(DATA).isJsonNull) {
                    // asJsonArray throws when "data" is not an array.
                    val eventArray = jObject.get(DATA).asJsonArray
                    // The anonymous TypeToken keeps the List<VmxProgramEvent> element type at
                    // runtime; without it Gson would not know to build events.
                    val type = object : TypeToken<List<VmxProgramEvent>>() {}.type
                    events = context!!.deserialize(eventArray, type)
                }
                if (jObject.has(SUCCESS) && !jObject.get(SUCCESS).isJsonNull) success =
                    jObject.get(SUCCESS).asBoolean
                if (jObject.has(CHANNEL) && !jObject.get(CHANNEL).isJsonNull) channel =
                    context!!.deserialize(jObject.get(CHANNEL), VmxChannel::class.java)
            }
        }
    }

    override fun serialize(
        src: VmxProgramEventResponse?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = JsonObject().apply {
        // A null source gives an empty object.
        if (src != null) {
            addProperty(ERROR, src.errorCode)
            addProperty(SUCCESS, src.success)
            val type = object : TypeToken<List<VmxProgramEvent>>() {}.type
            // Without a context neither data nor channel is written, which leaves only error_code
            // and success.
            if (context != null) {
                add(DATA, context.serialize(src.events, type))
                add(CHANNEL, context.serialize(src.channel, VmxChannel::class.java))
            }
        }
    }
}
