/*
 * Holds a schedule reply: a success flag, the VmxEvent list read from the JSON "data" key, and an
 * errorCode defaulting to -1.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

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
