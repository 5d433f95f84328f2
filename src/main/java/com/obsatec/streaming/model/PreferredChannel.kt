/*
 * Gson model for one preferred channel entry, holding the channel and the program data sent with
 * it: artwork, episode, rating, genre and airing times.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so Kotlin generates a no-argument constructor and
 * any key missing from the JSON stays null instead of failing. The val fields are still filled,
 * because Gson sets fields by reflection. content_rating arrives as a list of strings. startTime,
 * endTime and duration are kept exactly as received, with no conversion here.
 */
data class PreferredChannel(
    @Expose
    @SerializedName("channel_id")
    var channelId: Long? = null,

    @Expose
    @SerializedName("duration")
    var duration: Double? = null,

    @Expose
    @SerializedName("icon_url")
    var iconUrl: String? = null,

    @Expose
    @SerializedName("poster_url")
    var posterUrl: String? = null,

    @Expose
    @SerializedName("title")
    var title: String? = null,

    @Expose
    @SerializedName("description")
    var description: String? = null,

    @Expose
    @SerializedName("season_number")
    val seasonNumber: Int? = null,

    @Expose
    @SerializedName("episode_number")
    val episodeNumber: Int? = null,

    @Expose
    @SerializedName("episode_title")
    val episodeTitle: String? = null,

    @Expose
    @SerializedName("content_rating")
    var rating: List<String>? = null,

    @Expose
    @SerializedName("broadcast_genre")
    var genre: String? = null,

    @Expose
    @SerializedName("sort_order")
    var sortOrder: Int? = null,

    @Expose
    @SerializedName("type")
    var type: String? = null,

    @Expose
    @SerializedName("start_time")
    val startTime: Long? = null,

    @Expose
    @SerializedName("end_time")
    val endTime: Long? = null,

    @Expose
    @SerializedName("live")
    val live: Boolean? = null,

    @Expose
    @SerializedName("year_of_release")
    val yearOfRelease: Int? = null
)
