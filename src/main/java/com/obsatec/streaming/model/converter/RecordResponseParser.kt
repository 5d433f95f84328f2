/*
 * Gson deserializer that turns a record reply into a RecordResponse by reading error_code, msg,
 * success, data and storage. Each key is read only when present and not JSON null, so missing keys
 * keep the RecordResponse defaults. The data and storage objects go back to the Gson context, so
 * the adapters Gson holds for RecordData and DvrStorage decide their contents.
 */
package com.obsatec.streaming.model.converter

import com.obsatec.streaming.model.DvrStorage
import com.obsatec.streaming.model.RecordData
import com.obsatec.streaming.model.RecordResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class RecordResponseParser : JsonDeserializer<RecordResponse> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): RecordResponse {
        val response = RecordResponse()
        val jsonObject = json?.asJsonObject ?: return response
        if (jsonObject.has(ERROR) && !jsonObject.get(ERROR).isJsonNull) {
            // asInt also parses a numeric string such as "3". A non-numeric value throws
            // NumberFormatException.
            response.errorCode = jsonObject.get(ERROR).asInt
        }
        if (jsonObject.has(MESSAGE) && !jsonObject.get(MESSAGE).isJsonNull) {
            response.msg = jsonObject.get(MESSAGE).asString
        }
        if (jsonObject.has(SUCCESS) && !jsonObject.get(SUCCESS).isJsonNull) {
            response.success = jsonObject.get(SUCCESS).asBoolean
        }
        if (jsonObject.has(DATA) && !jsonObject.get(DATA).isJsonNull) {
            // context is force-unwrapped. Gson passes one when it calls a registered deserializer,
            // but a direct call with null throws here.
            response.recordData = context!!.deserialize(jsonObject.get(DATA), RecordData::class.java)
        }
        if (jsonObject.has(STORAGE) && !jsonObject.get(STORAGE).isJsonNull) {
            response.storage = context!!.deserialize(jsonObject.get(STORAGE), DvrStorage::class.java)
        }
        return response
    }

    companion object {
        const val ERROR = "error_code"
        const val MESSAGE = "msg"
        const val SUCCESS = "success"
        const val DATA = "data"
        const val STORAGE = "storage"
    }
}
