/*
 * Gson model for the preferred channels list reply.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A reply without data keeps the empty list default, so callers can iterate without a null check.
 */
data class PreferredChannelsResponse(
    @Expose
    @SerializedName("success")
    var success: Boolean = false,

    @Expose
    @SerializedName("data")
    var channels: List<PreferredChannel> = emptyList(),

    @SerializedName("error_code")
    var errorCode: Int = -1,
)
