/*
 * Gson deserializer for a record reply. It copies error_code, msg and success straight onto a new
 * RecordResponse. It passes the "data" and "storage" elements back to the Gson context, so
 * whatever adapter is registered for RecordData and DvrStorage builds those objects.
 */
package com.obsatec.streaming.model.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.obsatec.streaming.model.DvrStorage
import com.obsatec.streaming.model.RecordData
import com.obsatec.streaming.model.RecordResponse
import java.lang.reflect.Type

class RecordResponseParser : JsonDeserializer<RecordResponse> {
    companion object {
        const val ERROR = "error_code"
        const val MESSAGE = "msg"
        const val SUCCESS = "success"
        const val DATA = "data"
        const val STORAGE = "storage"
    }
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): RecordResponse = RecordResponse().apply {
        // Keys that are missing or JSON null leave the RecordResponse defaults untouched, and a
        // null element returns a default response.
        json?.asJsonObject?.let { jObject ->
            if (jObject.has(ERROR) && !jObject.get(ERROR).isJsonNull) errorCode = jObject.get(ERROR).asInt
            if (jObject.has(MESSAGE) && !jObject.get(MESSAGE).isJsonNull) msg = jObject.get(MESSAGE).asString
            if (jObject.has(SUCCESS) && !jObject.get(SUCCESS).isJsonNull) success = jObject.get(SUCCESS).asBoolean
            // The record data, like storage, is deserialized from its own element.
            if (jObject.has(DATA) && !jObject.get(DATA).isJsonNull)
                // The context is asserted non-null, so calling this without a Gson context throws
                // once data or storage is present.
                recordData = context!!.deserialize(jObject.get(DATA), RecordData::class.java)
            if (jObject.has(STORAGE) && !jObject.get(STORAGE).isJsonNull)
                storage = context!!.deserialize(jObject.get(STORAGE), DvrStorage::class.java)
        }
    }
}
