/*
 * Gson-read reply to a play-continue call; every field has a default, so missing JSON keys leave
 * success false and errorCode -1.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PlayContinueResponse (
    @Expose @SerializedName("success") var success: Boolean = false,

    @Expose @SerializedName("key") var key : String? = null,

    @Expose @SerializedName("channel_id") var channelId: Int? = null,

    @SerializedName("error_code") var errorCode: Int = -1,

    @SerializedName("msg") var message: String = ""
)
