/*
 * Each start first calls stop, so only one session's requests are live at a time. The start
 * request runs on the io scheduler. When it succeeds with a view id, a 30-second timer on the main
 * thread copies the listener's analytics and posts them on io. lastView carries the latest copy
 * into the next start's body. All subscriptions share one CompositeDisposable, which stop clears.
 */
package com.obsatec.streaming.player

import android.util.Log
import api.ApiService
import com.obsatec.streaming.model.LastChannelView
import com.obsatec.streaming.model.LookbackPlayStartPostBody
import com.obsatec.streaming.model.PlayContinuePostBody
import com.obsatec.streaming.model.PlayGetLicensePostBody
import com.obsatec.streaming.model.PlayStartPostBody
import com.obsatec.streaming.model.StreamingAnalytics
import dvr.RecordingResponse
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Play sessions with the backend: a start (channel, look-back program or recording) answers a
 * channel view id, then a play continue reports the player's analytics every interval until stop.
 * Also forwards DRM licence requests.
 */
class VsmEvents(private val apiService: ApiService) {

    interface EventListener {
        /** The analytics record of the stream being played. */
        fun getStreamingAnalytics(): StreamingAnalytics
    }

    /**
     * Holds the start request and the continue timer. clear, unlike dispose, leaves it usable for
     * the next start.
     */
    private val disposables = CompositeDisposable()
    /**
     * The last view id and analytics snapshot. It is set on every continue tick, sent with the
     * next startChannel or startProgram, and never reset to null.
     */
    private var lastView: LastChannelView? = null

    fun requestLicense(streamId: Int, drmScheme: String, payload: String): String? {
        // Blocks the calling thread until the backend answers, and an error from the Single is
        // thrown to the caller. A refused licence returns null.
        val response = apiService.getLicense(PlayGetLicensePostBody(streamId, drmScheme, payload)).blockingGet()
        return if (response.success) response.payload else null
    }

    fun startChannel(channelId: Long, profileId: Int, listener: EventListener) {
        start(channelId, apiService.playStart(PlayStartPostBody(channelId, profileId, lastView))
            .map { it.success to it.channelViewId }, listener)
    }

    fun startProgram(channelId: Long, time: Long, listener: EventListener) {
        start(channelId, apiService.lookbackPlayStart(LookbackPlayStartPostBody(channelId, time, lastView))
            .map { it.success to it.channelViewId }, listener)
    }

    fun playRecording(recordingId: String, listener: EventListener, callback: BehaviorSubject<RecordingResponse>?) {
        // A recording has no channel, so every continue sends 0 as the channel id. The raw
        // response also goes to the callback before mapping, whether or not it succeeded.
        start(0, apiService.playRecording(recordingId)
            .doOnSuccess { callback?.onNext(it) }
            .map { it.success to it.channelViewId }, listener)
    }

    /** Ends the current view; its last analytics go with the next start. */
    fun stop() {
        disposables.clear()
    }

    private fun start(channelId: Long, request: Single<Pair<Boolean, Int?>>, listener: EventListener) {
        // Cancels any earlier start request or continue timer before the new request, so two views
        // never report at once.
        stop()
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (success, viewId) ->
                if (success && viewId != null) continuePlayback(channelId, viewId, listener)
            }) { Log.e(TAG, "play start failed: $it") }
            .addTo(disposables)
    }

    private fun continuePlayback(channelId: Long, viewId: Int, listener: EventListener) {
        // The first tick comes one full interval after the start answer, so the first continue
        // goes out after 30 s. With the main-thread scheduler, the listener is read on the UI
        // thread.
        Observable.interval(CONTINUE_INTERVAL_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .map { listener.getStreamingAnalytics().copy() }
            .doOnNext { lastView = LastChannelView(viewId, analytics = it) }
            .observeOn(Schedulers.io())
            .flatMapSingle { apiService.playContinue(PlayContinuePostBody(channelId, viewId, it)) }
            .subscribe({ if (!it.success) Log.e(TAG, "play continue refused: ${it.errorCode}") }) {
                Log.e(TAG, "play continue failed: $it")
            }
            .addTo(disposables)
    }

    companion object {
        private val TAG = VsmEvents::class.simpleName
        const val CONTINUE_INTERVAL_SECONDS = 30L
    }
}
