/*
 * Gson model for the reply to a playback start request.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayStartResponse(
    @Expose
    @SerializedName("success")
    var success: Boolean = false,

    @Expose
    @SerializedName("channel_view_id")
    var channelViewId: Int? = null,

    @SerializedName("error_code")
    var errorCode: Int = -1,

    @SerializedName("msg")
    var message: String = ""
)
