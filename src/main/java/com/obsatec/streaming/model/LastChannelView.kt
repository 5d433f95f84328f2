/*
 * Gson-mapped record of a channel view; analytics lacks @Expose, so an expose-only Gson omits it.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LastChannelView (
    @Expose @SerializedName("channel_view_id") var channelViewId: Int,
    @Expose @SerializedName("playerType") val playerType: Int = 0,
    var analytics: StreamingAnalytics
)
