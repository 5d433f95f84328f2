/*
 * States of a DVR recording, each with the JSON string Gson maps it from.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

enum class RecordingState {
    @SerializedName("scheduled") SCHEDULED,
    @SerializedName("recording") RECORDING,
    @SerializedName("recorded") RECORDED
}
