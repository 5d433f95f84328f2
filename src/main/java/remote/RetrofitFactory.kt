/*
 * A process-wide singleton that builds Retrofit ApiService instances and keeps the DNS extension
 * map. Each createApiService call builds a new OkHttpClient with the shared CookieRepository as
 * cookie jar and an interceptor that sets the User-Agent. It then wraps that client in Retrofit
 * with the RxJava2 call adapter and the one Gson built here. The map is kept in memory and also
 * written to AppPreferences. reset() drops only the memory copy, so getDnsExtMap then falls back
 * to the saved one.
 */
package remote

import api.ApiService
import app.data.AppPreferences
import app.lantevan.CookieProvider
import app.network.CookieRepository
import com.google.gson.GsonBuilder
import com.obsatec.streaming.model.DnsExt
import com.obsatec.streaming.model.RecordData
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.VmxProgramEventResponse
import com.obsatec.streaming.model.converter.RecordDataParser
import com.obsatec.streaming.model.converter.RecordResponseParser
import com.obsatec.streaming.model.converter.VmxChannelParser
import com.obsatec.streaming.model.converter.VmxProgramEventParser
import com.obsatec.streaming.model.converter.VmxProgramEventResponseParser
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the backend's API: OkHttp with the session cookies and the app's user agent, Gson with
 * the model parsers. Also keeps the DNS extension map of the stream hosts.
 */
class RetrofitFactory private constructor() {
    /**
     * Null until setDnsExtMap is called and again after reset().
     */
    private var dnsExtMap: Map<String, DnsExt>? = null

    /**
     * Built once; every service this factory creates parses these model types with the registered
     * parsers.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(VmxChannel::class.java, VmxChannelParser())
        .registerTypeAdapter(VmxProgramEvent::class.java, VmxProgramEventParser())
        .registerTypeAdapter(VmxProgramEventResponse::class.java, VmxProgramEventResponseParser())
        .registerTypeAdapter(RecordResponse::class.java, RecordResponseParser())
        .registerTypeAdapter(RecordData::class.java, RecordDataParser())
        .create()

    fun createApiService(baseUrl: String): ApiService {
        val client = OkHttpClient.Builder()
            .cookieJar(CookieRepository.getInstance())
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", CookieProvider.userAgent).build())
            }
            .build()
        // Retrofit rejects a base URL whose path does not end in '/'.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }

    /** The map from the last session, or the one saved by an earlier run. */
    fun getDnsExtMap(): Map<String, DnsExt>? = dnsExtMap ?: AppPreferences.getDnsExtMap()

    fun setDnsExtMap(map: Map<String, DnsExt>) {
        dnsExtMap = map
        // Also saved, so an app restart still finds the map through getDnsExtMap.
        AppPreferences.setDnsExtMap(map)
    }

    fun reset() {
        // The saved copy stays, so getDnsExtMap afterwards returns the last map saved.
        dnsExtMap = null
    }

    companion object {
        /**
         * Created eagerly when the companion object is initialised.
         */
        private val instance = RetrofitFactory()

        fun getInstance(): RetrofitFactory = instance
    }
}
