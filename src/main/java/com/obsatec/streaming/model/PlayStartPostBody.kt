/*
 * Play-start request body: channel id and player type (default 0); lastChannelView lacks @Expose.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayStartPostBody (
    @Expose @SerializedName("channel_id") val channelId: Long,
    @Expose @SerializedName("playerType") val playerType: Int = 0,
    var lastChannelView: LastChannelView? = null
)
