/*
 * Sends recording requests (one event by channel and start time, or a whole season) through
 * ApiService with the BasicAuth header. Without a header both methods return null and build no
 * request, so callers must handle a null Single.
 */
package repository

import api.ApiService
import app.lantevan.BasicAuth
import com.obsatec.streaming.model.DiscoveryData
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.ScheduleRecordingPostBody
import com.obsatec.streaming.model.VmxBaseResponse
import io.reactivex.Single
import java.util.Stack

class SchedulingRepository(private var apiService: ApiService) {
    private val discoveries = Stack<DiscoveryData>()

    /**
     * Read on every call, so a header set after construction is used.
     */
    private val authToken: String?
        get() = BasicAuth.authHeader

    fun scheduleRecording(channelId: Long, startTime: Long): Single<RecordResponse>? {
        return authToken?.let { token ->
            val postBody = ScheduleRecordingPostBody(channelId, startTime)
            apiService.scheduleRecording(postBody, token)
        }
    }

    fun recordSeason(seriesId: String, seasonNumber: Int): Single<VmxBaseResponse>? {
        return authToken?.let { token ->
            apiService.recordSeason(seriesId, seasonNumber, token)
        }
    }
}
