/*
 * Lookback play-start request body; Gson drops a null startTime unless serializeNulls is set, and
 * lastChannelView lacks @Expose.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LookbackPlayStartPostBody (
    @Expose @SerializedName("channel_id") val channelId: Long,
    @Expose @SerializedName("program_start_time") var startTime: Long? = null,
    var lastChannelView: LastChannelView? = null
)
