/*
 * Wraps ApiService for program details (per channel, or at a given start time) and languages. Each
 * method returns the service's Rx stream unchanged, except getProgramDetailsForChannel, which
 * writes the channel onto each emitted response. Nothing is subscribed here.
 */
package repository

import api.ApiService
import com.obsatec.streaming.model.EpgPage
import com.obsatec.streaming.model.LanguagesResponse
import com.obsatec.streaming.model.ProgramDetailsResponse
import com.obsatec.streaming.model.VmxChannel
import io.reactivex.Observable
import io.reactivex.Single

class EpgRepository(private var apiService: ApiService) {
    private val epgCache = hashMapOf<Long, EpgPage>()

    /**
     * Changes the response in place, so later operators and subscribers see the same object with
     * the channel set.
     */
    private fun attachChannel(channel: VmxChannel, response: ProgramDetailsResponse) {
        response.channel = channel
    }

    fun getProgramDetails(channelId: Long): Observable<ProgramDetailsResponse> {
        return apiService.getProgramDetails(channelId)
    }

    /**
     * Makes the same request as getProgramDetails, but the block given to doOnNext sets this
     * channel on the response.
     */
    fun getProgramDetailsForChannel(channel: VmxChannel): Observable<ProgramDetailsResponse> {
        return apiService.getProgramDetails(channel.id).doOnNext {
            attachChannel(channel, it)
        }
    }

    fun getLanguages(): Single<LanguagesResponse> {
        return apiService.getLanguages()
    }

    fun getProgramDetailsAt(channelId: Long, eventStartTime: Long): Single<ProgramDetailsResponse> {
        return apiService.getProgramDetailsAt(channelId, eventStartTime)
    }
}
