package repository

import api.ApiService
import app.lantevan.BasicAuth
import com.obsatec.streaming.model.DvrProgramResponse
import com.obsatec.streaming.model.DvrProgramsResponse
import com.obsatec.streaming.model.RecordResponse
import io.reactivex.Single

class DvrRepository(private var apiService: ApiService) {
    private val authToken: String?
        get() = BasicAuth.authHeader

    // Without an auth header the request is still made, with empty arguments.
    fun deleteRecording(recordingId: String): Single<RecordResponse>? {
        return authToken?.let { token -> apiService.deleteRecording(recordingId, token) }
            ?: apiService.deleteRecording("", "")
    }

    /**
     * Unlike deleteRecording, this returns null without an auth header.
     */
    fun getDvrProgram(recordingId: String): Single<DvrProgramResponse>? {
        return authToken?.let { token -> apiService.getDvrProgram(recordingId, token) }
    }

    /**
     * Sent with no auth header, and a new call is made on each read.
     */
    val dvrPrograms: Single<DvrProgramsResponse>
        get() = apiService.getDvrPrograms()
}
