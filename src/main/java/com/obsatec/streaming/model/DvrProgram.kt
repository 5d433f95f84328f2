/*
 * Gson-mapped DVR recording whose JSON keys come from the SerializedName annotations.
 * toProgramDetails converts it to ProgramDetails and fills defaults where the target needs plain
 * values.
 */
package com.obsatec.streaming.model

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A DVR recording, recorded or scheduled.
 */
class DvrProgram {
    /**
     * The recording id; toProgramDetails passes it on as dvrRecordingId.
     */
    @SerializedName("id") var id: String? = null
    /**
     * Null when the key is absent; toProgramDetails maps null to 0.
     */
    @SerializedName("channel_id") var channelId: Long? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("episode_title") var episodeTitle: String? = null
    @SerializedName("description") var description: String? = null
    @SerializedName("long_description") var longDescription: String? = null
    @SerializedName("icon_url") var iconUrl: String? = null
    @SerializedName("poster_url") var posterUrl: String? = null
    @SerializedName("year_of_release") var yearOfRelease: String? = null
    /**
     * Defaults to 0 when the key is missing. toProgramDetails turns it into a string, so a missing
     * season becomes "0".
     */
    @SerializedName("season_number") var seasonNumber: Int = 0
    @SerializedName("episode_number") var episodeNumber: Int? = null
    @SerializedName("type") var type: String? = null
    /**
     * toProgramDetails joins the genres with ", ", so ["News", "Sport"] becomes "News, Sport";
     * null stays null.
     */
    @SerializedName("broadcast_genre") var broadcastGenre: List<String>? = null
    @SerializedName("content_rating") var contentRating: List<String>? = null
    @SerializedName("content_rating_json") var contentRatingJson: JsonElement? = null
    @SerializedName("quality_rating") var qualityRating: JsonArray? = null
    @SerializedName("url") var streamUrl: String? = null
    @SerializedName("series_id") var seriesId: String? = null
    @SerializedName("dvr_recording_state") var recordingState: RecordingState? = null
    /**
     * A plain Long, so a missing start time reads as 0. With start 1000 and duration 500,
     * toProgramDetails gives an end time of 1500; a null duration gives a null end time.
     */
    @SerializedName("start_time") var startTime: Long = 0
    @SerializedName("duration") var duration: Long? = null
    /**
     * Progress is not carried into ProgramDetails.
     */
    @SerializedName("progress") var progress: Long = 0

    /**
     * The recording as program details: the recording id goes to dvrRecordingId, the genres are
     * joined with ", " and the end time is the start time plus the duration.
     */
    fun toProgramDetails(): ProgramDetails = ProgramDetails(
        channelId = channelId ?: 0L,
        broadcastGenre = broadcastGenre?.joinToString(", "),
        contentRatings = contentRating,
        contentRatingJson = contentRatingJson,
        description = description,
        endTime = duration?.let { startTime + it },
        episodeNumber = episodeNumber,
        episodeTitle = episodeTitle,
        iconUrl = iconUrl,
        posterUrl = posterUrl,
        seasonNumber = seasonNumber.toString(),
        startTime = startTime,
        title = title,
        type = type,
        yearOfRelease = yearOfRelease,
        dvrRecordingId = id,
        recordingState = recordingState,
        streamUrl = streamUrl,
        seriesId = seriesId,
        qualityRating = qualityRating
    )
}
