/*
 * Gson deserializer that builds a RecordData and copies only its "id", read as a string, when that
 * key is present and not null.
 */
package com.obsatec.streaming.model.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.obsatec.streaming.model.RecordData
import java.lang.reflect.Type

class RecordDataParser : JsonDeserializer<RecordData> {
    companion object {
        internal val ID = "id"
    }
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): RecordData = RecordData().apply {
        // A null element leaves the default RecordData, and a non-object element makes
        // asJsonObject throw.
        json?.asJsonObject?.let { jObject ->
            if (jObject.has(ID) && !jObject.get(ID).isJsonNull) id = jObject.get(ID).asString
        }
    }
}
