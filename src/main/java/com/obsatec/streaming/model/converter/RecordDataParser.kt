/*
 * Gson deserializer that builds a RecordData from a JSON object and copies only its "id" field.
 */
package com.obsatec.streaming.model.converter

import com.obsatec.streaming.model.RecordData
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class RecordDataParser : JsonDeserializer<RecordData> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): RecordData {
        val data = RecordData()
        // A null json returns a RecordData with no field set.
        val jsonObject = json?.asJsonObject ?: return data
        if (jsonObject.has(ID) && !jsonObject.get(ID).isJsonNull) {
            // asString also accepts a JSON number, so "id": 42 is stored as "42".
            data.id = jsonObject.get(ID).asString
        }
        return data
    }

    companion object {
        internal val ID = "id"
    }
}
