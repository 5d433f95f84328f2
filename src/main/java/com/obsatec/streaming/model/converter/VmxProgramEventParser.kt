/*
 * Gson deserializer that builds a VmxProgramEvent from a snake_case guide entry, then derives
 * layout and identity values from its times. Each field is set from the child that getNonNullChild
 * returns, and is skipped when that child is null. After the reads, length comes from the event
 * duration through GuideUtils.minutesToPx, the original start and end times copy the parsed
 * values, and pk combines start time and channel id.
 */
package com.obsatec.streaming.model.converter

import app.lantevan.GuideUtils
import app.lantevan.getNonNullChild
import app.lantevan.getStringOrEmpty
import com.obsatec.streaming.model.VmxProgramEvent
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

internal class VmxProgramEventParser : JsonDeserializer<VmxProgramEvent> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): VmxProgramEvent {
        val programEvent = VmxProgramEvent()
        // There is no early return here. A null json leaves every field at its default, but the
        // derived steps at the end still run on those defaults.
        val jsonObject: JsonObject? = json?.asJsonObject

        jsonObject?.getNonNullChild("id")?.let {
            programEvent.channelId = it.asLong
        }
        jsonObject?.getNonNullChild("local_id")?.let {
            programEvent.channelNumber = it.asInt
        }
        jsonObject?.getNonNullChild("icon_url")?.let {
            programEvent.iconUrl = it.asString
        }
        jsonObject?.getNonNullChild("start_time")?.let {
            programEvent.startTime = it.asLong
        }
        jsonObject?.getNonNullChild("end_time")?.let {
            programEvent.endTime = it.asLong
        }
        jsonObject?.getNonNullChild("program_id")?.let {
            programEvent.programId = it.asString
        }
        jsonObject?.getNonNullChild("title")?.let {
            programEvent.title = it.asString
        }
        jsonObject?.getNonNullChild("description")?.let {
            programEvent.description = it.asString
        }
        jsonObject?.getNonNullChild("long_description")?.let {
            programEvent.longDescription = it.asString
        }
        jsonObject?.getNonNullChild("broadcast_genre")?.let {
            programEvent.broadcastGenre = it.asString
        }
        jsonObject?.getNonNullChild("type")?.let {
            programEvent.type = it.asString
        }
        jsonObject?.getNonNullChild("quality_rating")?.let {
            // toString keeps the raw JSON text, so a string value keeps its quote characters. For
            // example, "PG" is stored as "PG" with the quotes included.
            programEvent.qualityRating = it.toString()
        }
        jsonObject?.getNonNullChild("content_rating")?.let {
            // content_rating must be an array or asJsonArray throws. The array is stored as its
            // JSON text, for example ["TV-14"].
            programEvent.contentRating = it.asJsonArray.toString()
        }
        jsonObject?.getNonNullChild("content_rating_json")?.let {
            // Only what getStringOrEmpty gives for index 0 and key "rating" is kept, not the whole
            // content_rating_json element.
            programEvent.contentRatingJson = it.getStringOrEmpty(0, "rating")
        }
        jsonObject?.getNonNullChild("season_number")?.let {
            programEvent.seasonNumber = it.asString
        }
        jsonObject?.getNonNullChild("episode_number")?.let {
            programEvent.episodeNumber = it.asString
        }
        jsonObject?.getNonNullChild("episode_title")?.let {
            programEvent.episodeTitle = it.asString
        }
        jsonObject?.getNonNullChild("year_of_release")?.let {
            programEvent.yearOfRelease = it.asString
        }
        jsonObject?.getNonNullChild("graphic")?.let {
            programEvent.graphic = it.asString
        }
        jsonObject?.getNonNullChild("recording_prohibited")?.let {
            programEvent.recordingProhibited = it.asBoolean
        }
        jsonObject?.getNonNullChild("has_lookback")?.let {
            programEvent.hasLookback = it.asBoolean
        }
        jsonObject?.getNonNullChild("has_dvr")?.let {
            programEvent.hasDvr = it.asBoolean
        }

        // The duration in milliseconds is truncated to whole minutes before the pixel conversion.
        // For example, 5,400,000 ms gives 90 and 119,999 ms gives 1. If end_time is before
        // start_time, the minute count is negative.
        programEvent.length = GuideUtils.minutesToPx(TimeUnit.MILLISECONDS.toMinutes(programEvent.endTime - programEvent.startTime).toInt())
        // These copies are taken after the reads, so they hold the parsed times even if startTime
        // or endTime change later.
        programEvent.originalStartTime = programEvent.startTime
        programEvent.originalEndTime = programEvent.endTime
        // pk is a plain sum. For example, start 1,700,000,000,000 on channel 5 gives
        // 1,700,000,000,005.
        programEvent.pk = programEvent.startTime + programEvent.channelId
        return programEvent
    }

}
