/*
 * Gson answer for the DVR list: the recorded and scheduled recordings under "data", plus the
 * storage quota and amount used.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class DvrProgramsResponse(
    @SerializedName("success") var success: Boolean = false,
    @SerializedName("data") var recordedPrograms: DvrRecordings = DvrRecordings(),
    @SerializedName("storage") var storage: DvrStorage = DvrStorage(),
    @SerializedName("error_code") var errorCode: Int = -1
)

/**
 * Missing lists default to empty, so callers can iterate them without null checks.
 */
data class DvrRecordings(
    @SerializedName("recorded") var recordedPrograms: List<DvrProgram> = emptyList(),
    @SerializedName("scheduled") var scheduledPrograms: List<DvrProgram> = emptyList()
)
