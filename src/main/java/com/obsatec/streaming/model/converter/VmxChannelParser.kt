/*
 * Converts VmxChannel to and from a flat JSON object keyed by the camelCase names in the companion
 * object. Deserializing copies each key only when it is present and not JSON null, then sets
 * mimeType to a fixed string. Serializing writes every field, mimeType included. So the mimeType
 * written out is never read back; a round trip always ends with the constant.
 */
package com.obsatec.streaming.model.converter

import com.obsatec.streaming.model.VmxChannel
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Implements both directions, so the same key constants define the JSON that is accepted and the
 * JSON that is produced.
 */
internal class VmxChannelParser : JsonDeserializer<VmxChannel>, JsonSerializer<VmxChannel> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): VmxChannel {
        val channel = VmxChannel()
        // A null json returns a VmxChannel left at its defaults. A non-object element makes
        // asJsonObject throw IllegalStateException.
        val jsonObject = json?.asJsonObject ?: return channel
        if (jsonObject.has(ID) && !jsonObject.get(ID).isJsonNull) {
            // asLong also parses numeric strings, so "17" gives 17, and it truncates fractions, so
            // 17.9 gives 17. Non-numeric text throws NumberFormatException.
            channel.id = jsonObject.get(ID).asLong
        }
        if (jsonObject.has(NAME) && !jsonObject.get(NAME).isJsonNull) {
            channel.name = jsonObject.get(NAME).asString
        }
        if (jsonObject.has(NUMBER) && !jsonObject.get(NUMBER).isJsonNull) {
            channel.number = jsonObject.get(NUMBER).asInt
        }
        if (jsonObject.has(ICON_URL) && !jsonObject.get(ICON_URL).isJsonNull) {
            channel.iconUrl = jsonObject.get(ICON_URL).asString
        }
        if (jsonObject.has(POSTER_URL) && !jsonObject.get(POSTER_URL).isJsonNull) {
            channel.posterUrl = jsonObject.get(POSTER_URL).asString
        }
        if (jsonObject.has(VIDEO_SOURCE) && !jsonObject.get(VIDEO_SOURCE).isJsonNull) {
            channel.videoSrc = jsonObject.get(VIDEO_SOURCE).asString
        }
        if (jsonObject.has(VIDEO_TYPE) && !jsonObject.get(VIDEO_TYPE).isJsonNull) {
            channel.videoType = jsonObject.get(VIDEO_TYPE).asInt
        }
        if (jsonObject.has(DRM_SCHEME) && !jsonObject.get(DRM_SCHEME).isJsonNull) {
            channel.drmScheme = jsonObject.get(DRM_SCHEME).asString
        }
        if (jsonObject.has(STREAM_ID) && !jsonObject.get(STREAM_ID).isJsonNull) {
            channel.streamId = jsonObject.get(STREAM_ID).asInt
        }
        if (jsonObject.has(STRATEGY) && !jsonObject.get(STRATEGY).isJsonNull) {
            channel.strategy = jsonObject.get(STRATEGY).asInt
        }
        if (jsonObject.has(DURATION) && !jsonObject.get(DURATION).isJsonNull) {
            channel.duration = jsonObject.get(DURATION).asLong
        }
        if (jsonObject.has(CHANNEL_URI) && !jsonObject.get(CHANNEL_URI).isJsonNull) {
            channel.channelUri = jsonObject.get(CHANNEL_URI).asString
        }

        if (jsonObject.has(SEGMENT_SIZE) && !jsonObject.get(SEGMENT_SIZE).isJsonNull) {
            channel.segmentSize = jsonObject.get(SEGMENT_SIZE).asLong
        }

        // This runs after all reads and ignores the input, because MIME_TYPE is never read in
        // deserialize.
        channel.mimeType = "vnd.android.cursor.item/vnd.streamvendor.tvinput.stream"

        return channel
    }

    /**
     * Every field is written, including ones that hold defaults, so the output always carries all
     * fourteen keys when src is non-null.
     */
    override fun serialize(src: VmxChannel?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        val jsonObject = JsonObject()

        // A null src gives an empty JSON object rather than JsonNull.
        src?.let {
            // addProperty stores JsonNull for a null String or Number. deserialize skips JsonNull,
            // so such a field comes back at its VmxChannel default.
            jsonObject.addProperty(ID, it.id)
            jsonObject.addProperty(NAME, it.name)
            jsonObject.addProperty(NUMBER, it.number)
            jsonObject.addProperty(ICON_URL, it.iconUrl)
            jsonObject.addProperty(POSTER_URL, it.posterUrl)
            jsonObject.addProperty(VIDEO_SOURCE, it.videoSrc)
            jsonObject.addProperty(VIDEO_TYPE, it.videoType)
            jsonObject.addProperty(DRM_SCHEME, it.drmScheme)
            jsonObject.addProperty(STREAM_ID, it.streamId)
            jsonObject.addProperty(STRATEGY, it.strategy)
            jsonObject.addProperty(DURATION, it.duration)
            jsonObject.addProperty(CHANNEL_URI, it.channelUri)
            jsonObject.addProperty(SEGMENT_SIZE, it.segmentSize)
            jsonObject.addProperty(MIME_TYPE, it.mimeType)
        }

        return jsonObject
    }

    /**
     * Renaming a key changes what deserialize reads and what serialize writes together.
     */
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
        internal val MIME_TYPE = "mimeType"
    }
}
