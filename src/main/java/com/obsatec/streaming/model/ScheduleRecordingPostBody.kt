/*
 * JSON body naming the channel and start time of a recording to schedule.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.SerializedName

data class ScheduleRecordingPostBody(
    @SerializedName("channel_id") val channelId: Long,
    @SerializedName("start_time") val startTime: Long
)
