package com.obsatec.streaming.model

import j7.Expose
import j7.SerializedName

/**
 * Fields left out of the payload keep these defaults: success false, schedule empty, errorCode -1.
 */
data class VmxScheduleResponse(
    @Expose
    @SerializedName("success")
    var success: Boolean = false,

    @Expose
    @SerializedName("data")
    var schedule: List<VmxEvent> = emptyList(),

    @SerializedName("error_code")
    var errorCode: Int = -1
)
