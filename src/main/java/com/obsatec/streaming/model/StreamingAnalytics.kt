package com.obsatec.streaming.model

import android.util.Pair
import com.google.android.exoplayer2.C
import com.google.gson.annotations.SerializedName

/**
 * Quality record of one stream start, filled by StreamPlayerController and sent with each play
 * continue. The bitrate map holds, per bitrate, (times entered, milliseconds spent).
 */
data class StreamingAnalytics(
    @SerializedName("stream_id") var streamId: Int = 0,
    @SerializedName("source_type") var sourceType: Int = 0,
    @SerializedName("transport_type") var transportType: Int = 0,
    @SerializedName("connection_type") var connectionType: Int = -1,
    @SerializedName("player_errors") var playerErrors: Int = 0,
    @SerializedName("startup_time") var startupTime: Long = C.TIME_UNSET,
    @SerializedName("player_paused") var playerPaused: Int = 0,
    @SerializedName("player_restarts") var playerRestarts: Int = 0,
    @SerializedName("player_buffering") var playerBuffering: Int = 0,
    @SerializedName("player_eos") var playerEoStream: Int = 0,
    @SerializedName("player_seeks") var playerSeeks: Int = 0,
    @SerializedName("position_errors") var positionErrors: Int = 0,
    @SerializedName("window_duration_errors") var windowDurationErrors: Int = 0,
    @SerializedName("drm_session_errors") var drmSessionManagerErrors: Int = 0,
    @SerializedName("drm_keys_loaded") var drmKeysLoaded: Int = 0,
    @SerializedName("dropped_video_frames") var droppedVideoFrames: Int = 0,
    @SerializedName("load_errors") var loadErrors: Int = 0,
    @SerializedName("rendered_buffers") var renderedBuffers: Int = 0,
    @SerializedName("dropped_buffers") var droppedBuffers: Int = 0,
    @SerializedName("max_consecutive_dropped_buffers") var maxConsecutiveDroppedBuffers: Int = 0,
    @SerializedName("multicast_bytes") var multicastBytes: Long = 0L,
    @SerializedName("unicast_bytes") var unicastBytes: Long = 0L,
    @SerializedName("multicast_files") var multicastFiles: Int = 0,
    @SerializedName("unicast_files") var unicastFiles: Int = 0,
    @SerializedName("range_requests") var rangeRequests: Int = 0,
    @SerializedName("bandwidth_mean") var bandwidthMean: Double = 0.0,
    @SerializedName("bandwidth_std_dev") var bandwidthStdDev: Double = 0.0,
    @SerializedName("bitrate_map") var bitrateMap: Map<Int, Pair<Int, Long>> = HashMap(),
    @SerializedName("memory_usage") var memoryPercentageUsage: Int = 0
)
