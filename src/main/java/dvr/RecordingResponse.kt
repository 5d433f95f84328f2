package dvr

import com.google.gson.annotations.SerializedName

/**
 * The answer to starting playback of a recording.
 */
data class RecordingResponse(
    @SerializedName("success") var success: Boolean = false,
    @SerializedName("channel_view_id") var channelViewId: Int? = null,
    @SerializedName("error_code") var errorCode: Int = -1
)
