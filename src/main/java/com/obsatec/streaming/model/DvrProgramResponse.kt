/*
 * Gson answer carrying one DVR recording, with a success flag and an error code defaulting to -1.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class DvrProgramResponse(
    @SerializedName("success") var success: Boolean = false,
    @SerializedName("data") var data: DvrProgram? = null,
    @SerializedName("error_code") var errorCode: Int = -1
)
