/*
 * Request body for continuing playback of a channel view; analytics lacks @Expose, unlike both
 * ids.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayContinuePostBody (
    @Expose @SerializedName("channel_id") var channelId: Long,
    @Expose @SerializedName("channel_view_id") var channelViewId: Int,
    var analytics: StreamingAnalytics
)
