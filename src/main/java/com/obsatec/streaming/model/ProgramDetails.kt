package com.obsatec.streaming.model

import com.google.gson.JsonArray as i_2
import com.google.gson.JsonElement as l_2

import com.google.gson.annotations.Expose as a_2
import com.google.gson.annotations.SerializedName as c_2

import kotlin.jvm.Transient

data class ProgramDetails(
    @Transient var srcType: Int = 0,
    @c_2("channel_id")
    var channelId: Long = 0L,
    @c_2("channel_name")
    var channelName: String? = null,
    @c_2("local_id")
    var channelNumber: String? = null,
    @c_2("broadcast_genre")
    var broadcastGenre: String? = null,
    @c_2("content_rating")
    var contentRatings: List<String>? = null,
    @c_2("content_rating_json")
    var contentRatingJson: l_2? = null,
    @c_2("description")
    var description: String? = null,
    @c_2("end_time")
    var endTime:Long? = null,
    @c_2("episode_number")
    var episodeNumber: Int? = null,
    @c_2("episode_title")
    var episodeTitle: String? = null,
    @c_2("icon_url")
    var iconUrl: String? = null,
    @c_2("poster_url")
    var posterUrl: String? = null,
    @c_2("graphic_url")
    var graphicUrl: String? = null,
    @c_2("program_id")
    var programId: String? = null,
    @c_2("recording_id")
    var recordingId: String? = null,
    @c_2("recording_prohibited")
    var recordingProhibited: Boolean? = null,
    @c_2("season_number")
    var seasonNumber: String? = null,
    @c_2("start_time")
    var startTime: Long = 0L,
    @c_2("title")
    var title: String? = null,
    @c_2("type")
    var type: String? = null,
    @c_2("year_of_release")
    var yearOfRelease: String? = null,
    @c_2("dvr_recording_id")
    var dvrRecordingId: String? = null,
    @c_2("dvr_recording_state")
    var recordingState: RecordingState? = null,
    @c_2("url")
    var streamUrl: String? = null,
    @c_2("series_id")
    var seriesId: String? = null,
    @a_2
    @c_2("quality_rating")
    var qualityRating: i_2? = null,

    var metaDataText: String? = null
)
{
    // Builds a new DvrProgram on each call. Start and end times, channel name and number,
    // programId, recordingId, recordingProhibited, metaDataText and srcType are not carried over.
    fun toDvrProgram(): DvrProgram {
        return DvrProgram().apply {
            // The DVR id comes from dvrRecordingId, not recordingId or programId, so it stays null
            // until a DVR recording id is set.
            id = this@ProgramDetails.dvrRecordingId
            channelId = this@ProgramDetails.channelId
            title = this@ProgramDetails.title
            episodeTitle = this@ProgramDetails.episodeTitle
            description = this@ProgramDetails.description
            iconUrl = this@ProgramDetails.iconUrl
            posterUrl = this@ProgramDetails.posterUrl
            yearOfRelease = this@ProgramDetails.yearOfRelease
            // A missing or non-numeric season becomes 0, e.g. "3" gives 3 while "S3" or null gives
            // 0.
            seasonNumber = this@ProgramDetails.seasonNumber?.toIntOrNull() ?: 0
            // The episode number is copied as is, so null stays null, unlike the season.
            episodeNumber = this@ProgramDetails.episodeNumber
            type = this@ProgramDetails.type

            // Safely split string to list, default to empty list
            broadcastGenre = this@ProgramDetails.broadcastGenre?.split(", ") ?: emptyList()
            contentRating = this@ProgramDetails.contentRatings ?: emptyList()
            contentRatingJson = this@ProgramDetails.contentRatingJson
            qualityRating = this@ProgramDetails.qualityRating
            streamUrl = this@ProgramDetails.streamUrl
            seriesId = this@ProgramDetails.seriesId
            recordingState = this@ProgramDetails.recordingState
        }
    }
}
