package com.obsatec.streaming.model

import com.google.gson.JsonElement

/**
 * One title in the DVR list with its episodes; the first program of the title fills the fields.
 */
class DvrItem(
    val programTitle: String?,
    val programUrl: String?,
    val programType: String?,
    val channelId: Long?,
    val startTime: Long?,
    val programGenre: String?,
    val contentRating: List<String>?,
    val contentRatingJson: JsonElement?,
    val programRating: Float,
    val programDuration: Long?,
    val programChannelUrls: String?,
    val programDescription: String?,
    var episodes: ArrayList<DvrEpisode>?,
    val seriesId: String?,
    var scheduled: RecordingState?
)
