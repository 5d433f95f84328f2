/*
 * Gson model for the program details reply.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class ProgramDetailsResponse(
    @SerializedName("data")
    var programDetails: ProgramDetails? = null,

    @SerializedName("success")
    var success: Boolean = false,

    @SerializedName("error_code")
    var errorCode: Int = -1,

    @Transient
    var channel: VmxChannel? = null
)
