/*
 * Declares the backend's HTTP endpoints for Retrofit, which builds the implementation from these
 * annotations. Each path is resolved against the service's base URL, @Path values fill the braces,
 * @Query values become query parameters, and @Body objects are serialized as the request body.
 * Every call except getProgramDetails returns an RxJava Single, which emits one parsed response or
 * an error. getProgramDetails returns an Observable. Only the four recording calls that take an
 * auth parameter send it, as the Authorization header of that request.
 */
package api

import com.obsatec.streaming.model.DvrProgramResponse
import com.obsatec.streaming.model.DvrProgramsResponse
import com.obsatec.streaming.model.LanguagesResponse
import com.obsatec.streaming.model.LookbackPlayStartPostBody
import com.obsatec.streaming.model.PlayContinuePostBody
import com.obsatec.streaming.model.PlayContinueResponse
import com.obsatec.streaming.model.PlayGetLicensePostBody
import com.obsatec.streaming.model.PlayGetLicenseResponse
import com.obsatec.streaming.model.PlayStartPostBody
import com.obsatec.streaming.model.PlayStartResponse
import com.obsatec.streaming.model.ProgramDetailsResponse
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.ScheduleRecordingPostBody
import com.obsatec.streaming.model.SessionPostBody
import com.obsatec.streaming.model.SessionResponse
import com.obsatec.streaming.model.VmxBaseResponse
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEventResponse
import dvr.RecordingResponse
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's API, relative to the live URL ("<backend>/live/").
 */
interface ApiService {
    @POST("session")
    fun postSession(@Body body: SessionPostBody): Single<SessionResponse>

    @GET("channels")
    fun getChannels(): Single<ArrayList<VmxChannel>>

    /**
     * start and end are sent as query parameters: getEpg(5, 1000, 2000) requests
     * epg/5?start=1000&end=2000.
     */
    @GET("epg/{channelId}")
    fun getEpg(@Path("channelId") channelId: Long, @Query("start") start: Long, @Query("end") end: Long): Single<VmxProgramEventResponse>

    @GET("programs/{channelId}")
    fun getProgramDetails(@Path("channelId") channelId: Long): Observable<ProgramDetailsResponse>

    /**
     * The time goes into the path as a decimal number, for example programs/5/12345.
     */
    @GET("programs/{channelId}/{time}")
    fun getProgramDetailsAt(@Path("channelId") channelId: Long, @Path("time") time: Long): Single<ProgramDetailsResponse>

    @GET("languages")
    fun getLanguages(): Single<LanguagesResponse>

    @GET("dvr")
    fun getDvrPrograms(): Single<DvrProgramsResponse>

    /**
     * The auth string is sent as the Authorization header value exactly as given.
     */
    @GET("dvr/{id}")
    fun getDvrProgram(@Path("id") id: String, @Header("Authorization") auth: String): Single<DvrProgramResponse>

    /** Deletes the recording (or cancels a scheduled one). */
    @DELETE("dvr/{id}")
    fun deleteRecording(@Path("id") id: String, @Header("Authorization") auth: String): Single<RecordResponse>

    @POST("dvr")
    fun scheduleRecording(@Body body: ScheduleRecordingPostBody, @Header("Authorization") auth: String): Single<RecordResponse>

    /** Records every episode of the season. */
    @POST("dvr/series/{seriesId}/{season}")
    fun recordSeason(@Path("seriesId") seriesId: String, @Path("season") season: Int, @Header("Authorization") auth: String): Single<VmxBaseResponse>

    @POST("play/start")
    fun playStart(@Body body: PlayStartPostBody): Single<PlayStartResponse>

    @POST("play/lookback")
    fun lookbackPlayStart(@Body body: LookbackPlayStartPostBody): Single<PlayStartResponse>

    /**
     * The recording id is the only input; this POST declares no body.
     */
    @POST("play/recording/{id}")
    fun playRecording(@Path("id") id: String): Single<RecordingResponse>

    @POST("play/continue")
    fun playContinue(@Body body: PlayContinuePostBody): Single<PlayContinueResponse>

    @POST("play/license")
    fun getLicense(@Body body: PlayGetLicensePostBody): Single<PlayGetLicenseResponse>
}
