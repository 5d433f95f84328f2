/*
 * Holds one program's guide entry as read from JSON, with each field bound to a snake_case key
 * through Gson's SerializedName. Gson fills the object, and toDvrProgram then copies a subset of
 * its fields into a new DvrProgram. srcType is transient, so Gson neither reads nor writes it.
 * metaDataText has no SerializedName, so Gson matches it under its own field name.
 */
package com.obsatec.streaming.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlin.jvm.Transient

data class ProgramDetails(
    @Transient var srcType: Int = 0,
    @SerializedName("channel_id")
    var channelId: Long = 0L,
    @SerializedName("channel_name")
    var channelName: String? = null,
    @SerializedName("local_id")
    var channelNumber: String? = null,
    @SerializedName("broadcast_genre")
    var broadcastGenre: String? = null,
    @SerializedName("content_rating")
    var contentRatings: List<String>? = null,
    @SerializedName("content_rating_json")
    var contentRatingJson: JsonElement? = null,
    @SerializedName("description")
    var description: String? = null,
    @SerializedName("end_time")
    var endTime:Long? = null,
    @SerializedName("episode_number")
    var episodeNumber: Int? = null,
    @SerializedName("episode_title")
    var episodeTitle: String? = null,
    @SerializedName("icon_url")
    var iconUrl: String? = null,
    @SerializedName("poster_url")
    var posterUrl: String? = null,
    @SerializedName("graphic_url")
    var graphicUrl: String? = null,
    @SerializedName("program_id")
    var programId: String? = null,
    @SerializedName("recording_id")
    var recordingId: String? = null,
    @SerializedName("recording_prohibited")
    var recordingProhibited: Boolean? = null,
    @SerializedName("season_number")
    var seasonNumber: String? = null,
    @SerializedName("start_time")
    var startTime: Long = 0L,
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("year_of_release")
    var yearOfRelease: String? = null,
    @SerializedName("dvr_recording_id")
    var dvrRecordingId: String? = null,
    @SerializedName("dvr_recording_state")
    var recordingState: RecordingState? = null,
    @SerializedName("url")
    var streamUrl: String? = null,
    @SerializedName("series_id")
    var seriesId: String? = null,
    @Expose
    @SerializedName("quality_rating")
    var qualityRating: JsonArray? = null,

    var metaDataText: String? = null
)
{
    // Builds a new DvrProgram on each call. Start and end times, channel name and number,
    // programId, recordingId, recordingProhibited, metaDataText and srcType are not carried over.
    fun toDvrProgram(): DvrProgram {
        // Inside apply, the unqualified names refer to the new DvrProgram, so each source value
        // needs the this@ProgramDetails label. Genres are split on exactly a comma followed by a
        // space: "Drama, Comedy" gives two entries, but "Drama,Comedy" stays a single entry.
        return DvrProgram().apply {
            // The DvrProgram id comes from dvrRecordingId rather than programId or recordingId, so
            // it stays null when the entry has no DVR recording id.
            id = this@ProgramDetails.dvrRecordingId
            channelId = this@ProgramDetails.channelId
            title = this@ProgramDetails.title
            episodeTitle = this@ProgramDetails.episodeTitle
            description = this@ProgramDetails.description
            iconUrl = this@ProgramDetails.iconUrl
            posterUrl = this@ProgramDetails.posterUrl
            yearOfRelease = this@ProgramDetails.yearOfRelease
            // A season number that is null or not numeric becomes 0. For example, "3" gives 3,
            // while "S3" or null gives 0.
            seasonNumber = this@ProgramDetails.seasonNumber?.toIntOrNull() ?: 0
            episodeNumber = this@ProgramDetails.episodeNumber
            type = this@ProgramDetails.type

            // Safely split string to list, default to empty list
            broadcastGenre = this@ProgramDetails.broadcastGenre?.split(", ") ?: emptyList()
            // A null rating list becomes an empty list, so the contentRating and broadcastGenre
            // values passed on are never null.
            contentRating = this@ProgramDetails.contentRatings ?: emptyList()
            // The same JsonElement and JsonArray objects are assigned, not copies, so a change
            // made through either program shows up in both.
            contentRatingJson = this@ProgramDetails.contentRatingJson
            qualityRating = this@ProgramDetails.qualityRating
            streamUrl = this@ProgramDetails.streamUrl
            seriesId = this@ProgramDetails.seriesId
            recordingState = this@ProgramDetails.recordingState
        }
    }
}
