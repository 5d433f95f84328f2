/*
 * Minimal Gson answer: a success flag, an error code defaulting to -1 and an optional message.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class VmxBaseResponse(
    @SerializedName("success") var success: Boolean = false,
    @SerializedName("error_code") var errorCode: Int = -1,
    @SerializedName("msg") var msg: String? = null
)
