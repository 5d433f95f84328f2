/*
 * Converts VmxProgramEventResponse to and from JSON with the keys error_code, success, data and
 * channel. Deserializing reads each key only when it is present and not JSON null. It passes the
 * data array and the channel object back to the Gson context, so the adapters Gson holds for
 * VmxProgramEvent and VmxChannel build them. Serializing mirrors this: it writes error_code and
 * success directly and hands events and channel to the context.
 */
package com.obsatec.streaming.model.converter

import com.google.gson.reflect.TypeToken
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.VmxProgramEventResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class VmxProgramEventResponseParser : JsonDeserializer<VmxProgramEventResponse>,
    JsonSerializer<VmxProgramEventResponse> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): VmxProgramEventResponse {
        val response = VmxProgramEventResponse()
        val jsonObject = json?.asJsonObject ?: return response
        if (jsonObject.has(ERROR) && !jsonObject.get(ERROR).isJsonNull) {
            response.errorCode = jsonObject.get(ERROR).asInt
        }
        if (jsonObject.has(DATA) && !jsonObject.get(DATA).isJsonNull) {
            // asJsonArray throws if data is an object or a primitive rather than an array.
            val dataArray = jsonObject.get(DATA).asJsonArray
            // Anonymous subclass keeps the list's element type at runtime
            val eventsType = object : TypeToken<List<VmxProgramEvent>>() {}.type
            // context is force-unwrapped. Gson supplies one when it invokes a registered
            // deserializer.
            response.events = context!!.deserialize(dataArray, eventsType)
        }
        if (jsonObject.has(SUCCESS) && !jsonObject.get(SUCCESS).isJsonNull) {
            response.success = jsonObject.get(SUCCESS).asBoolean
        }
        if (jsonObject.has(CHANNEL) && !jsonObject.get(CHANNEL).isJsonNull) {
            response.channel = context!!.deserialize(jsonObject.get(CHANNEL), VmxChannel::class.java)
        }
        return response
    }

    override fun serialize(
        src: VmxProgramEventResponse?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val jsonObject = JsonObject()
        // A null src gives an empty JSON object.
        src?.let {
            jsonObject.addProperty(ERROR, it.errorCode)
            jsonObject.addProperty(SUCCESS, it.success)
            // This needs the same element type as deserialize, so each VmxProgramEvent goes
            // through the adapter Gson has for that type.
            val listType = object : TypeToken<List<VmxProgramEvent>>() {}.type
            // With a null context, only error_code and success are written, and the data and
            // channel keys are left out.
            context?.let { jsonContext ->
                jsonObject.add(DATA, jsonContext.serialize(it.events, listType))
                jsonObject.add(CHANNEL, jsonContext.serialize(it.channel, VmxChannel::class.java))
            }
        }
        return jsonObject
    }

    companion object {
        internal val ERROR = "error_code"
        internal val SUCCESS = "success"
        internal val DATA = "data"
        internal val CHANNEL = "channel"
    }
}
