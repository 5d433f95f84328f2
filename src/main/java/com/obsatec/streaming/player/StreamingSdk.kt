/*
 * Holds one stream player and one playback controller for the whole app and drives both from the
 * host lifecycle. ON_CREATE builds the components, ON_START either authenticates or resumes,
 * ON_PAUSE pauses, ON_STOP stops, and ON_DESTROY tears everything down. Authentication runs in a
 * chain: authenticate, then the session callback, then onSessionResponse, which stores the DNS
 * extensions and loads channels; ChannelsLoadedAction then calls resumePlayer. The active program
 * or DVR recording lives in ServiceLocator, while the last channel and preferred languages live in
 * AppPreferences. Player callbacks go to a single listener. Play methods do nothing until
 * initPlayer has created the player.
 */
package com.obsatec.streaming.player

import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.obsatec.streaming.BaseApplication
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.DnsExt
import com.obsatec.streaming.model.DvrProgram
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.SessionResponse
import com.obsatec.streaming.model.VmxChannel
import app.database.AppDatabase
import dvr.RecordingResponse
import remote.RetrofitFactory
import repository.ServiceLocator
import repository.RecentlyWatched
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.text.Cue
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import app.data.AppPreferences
import app.data.SessionManager
import app.lantevan.ErrorNotifier
import app.lantevan.Logger
import util.RuntimeState
import app.lantevan.applyIfNotNull
import java.util.Locale

/**
 * This single instance is both the lifecycle observer and the player callback; initPlayer
 * registers it with the player, and destroy and releasePlayer detach it.
 */
object StreamingSdk : LifecycleEventObserver,
    StreamPlayerController.PlayerCallback {

    /**
     * Receives the player events forwarded by this object. Only one listener is held, so each
     * setListener call replaces the previous one, and passing null stops forwarding.
     */
    interface StreamingSdkListener {
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onPlaybackStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onPlaybackStopped()
        fun onPositionChanged(stoppedAtMillis: Long, programDetails: ProgramDetails?)
        fun onCuesChanged(cues: List<Cue>?)
        fun onError(errorMessage: String?)
    }

    private val TAG = StreamingSdk::class.simpleName

    // Core components
    private var player: StreamPlayerController? = null
    private var disposable: CompositeDisposable? = null
    private var listener: StreamingSdkListener? = null
    private var playbackController: VsmEvents? = null
    /**
     * Set in initPlayer and cleared in onPlayerStateChanged once the player is ready with
     * playWhenReady true.
     */
    private var isStarted = false
    /**
     * A snapshot of the current program, taken whenever playback stops playing. It is the value
     * handed to the listener in onProgramChanged.
     */
    private var currentProgram: ProgramDetails? = null
    private val eventBus = ErrorNotifier()

    fun getEventBus() = eventBus

    /**
     * Each component is created only while its field is null, so repeated ON_CREATE and
     * authenticate calls reuse what exists. The second constructor argument is true only above API
     * 22 (LOLLIPOP_MR1).
     */
    fun initPlayer() {
        isStarted = true

        if (player == null) {
            player = StreamPlayerController(
                BaseApplication.getInstance(),
                Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
            )
            player?.setCallback(this)
        }

        // authenticate relies on this: applyIfNotNull skips the session request while this is null.
        if (disposable == null) disposable = CompositeDisposable()

        if (playbackController == null) {
            // When the service component is null, playbackController stays null.
            // startChannelSession, startProgramSession, playRecording and requestKey then do
            // nothing or return null.
            val provider = BaseApplication.getInstance().getServiceComponent()
            playbackController = provider?.getPlaybackController()
        }
    }

    /**
     * All three checks read ServiceLocator, so they reflect whatever playDvrProgram, playProgram
     * or resetState last stored.
     */
    fun isProgramActive() = getProgramDetails() != null
    fun isDvrActive() = getDvrProgram() != null
    fun hasLastStream() = isProgramActive() || isDvrActive()

    /**
     * Clearing both DVR and program makes onError, hasLastStream and getChannelIndex fall back to
     * the live channel case before playback stops.
     */
    fun resetState() {
        ServiceLocator.getInstance().setDvrProgram(null)
        ServiceLocator.getInstance().setProgramDetails(null)
        stopPlayback()
    }

    /**
     * NOT and FAILED start a new authentication and SUCCESS resumes playback. Any other session
     * state does nothing on ON_START.
     */
    fun onStartState() {
        when (BaseApplication.getSession().getState()) {
            SessionManager.SessionState.NOT,
            SessionManager.SessionState.FAILED -> {
                authenticate("SDK ON_START")
            }

            SessionManager.SessionState.SUCCESS -> {
                resumePlayer()
            }

            else -> {
            }

        }
    }

    fun authenticate(from: String) {
        // initPlayer runs first so the disposable exists before applyIfNotNull checks it.
        initPlayer()
        Logger.logDebug("Authenticating user.. from $from")
        disposable.applyIfNotNull(AuthenticateAction)
    }

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        // ON_PAUSE only pauses and keeps the stream loaded. ON_STOP ends both the controller
        // session and the player streams. ON_RESUME and any other event are ignored.
        when (event) {
            androidx.lifecycle.Lifecycle.Event.ON_CREATE -> {
                initPlayer()
            }

            androidx.lifecycle.Lifecycle.Event.ON_START -> onStartState()

            androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> player?.pausePlayback()

            androidx.lifecycle.Lifecycle.Event.ON_STOP -> {
                stopPlayback()
            }

            androidx.lifecycle.Lifecycle.Event.ON_DESTROY -> destroy()
            else -> {}
        }
        val authenticatedState = BaseApplication.getSession().getState()
        Logger.logDebug("event = $event StreamingSdk authenticatedState = $authenticatedState")

    }

    /**
     * Teardown order: broadcast, reset the session, clear ServiceLocator, dispose subscriptions,
     * release the player, drop the listener, clear runtime state, close the database, null the
     * fields, reset Retrofit.
     */
    fun destroy() {
        val app = BaseApplication.getInstance()

        // Notify others that the app is being torn down
        app.sendBroadcast(Intent().setAction("com.obsatec.ACTION_FINISH"))

        BaseApplication.getSession().reset()

        // Clean up SDK state
        ServiceLocator.getInstance().clear()
        // A disposed CompositeDisposable disposes anything added to it later. Nulling it below
        // lets the next initPlayer create a fresh one.
        disposable?.dispose()
        releasePlayer()
        setListener(null)
        player?.clearCallback(this@StreamingSdk)

        RuntimeState.clear()
        AppDatabase.getInstance(app).close()

        // Null all references so they can be GC'd
        playbackController = null
        // With the fields null, a later initPlayer builds a new player and controller instead of
        // reusing the released ones.
        player = null
        disposable = null

        RetrofitFactory.getInstance().reset()
    }

    fun isSubtitlesEnabled(): Boolean = AppPreferences.isCcOn()
    fun setSubtitlesEnabled(enabled: Boolean) {
        AppPreferences.setCcOn(enabled)
    }

    fun isSapEnabled(): Boolean = AppPreferences.isSapOn()
    fun setSapEnabled(enabled: Boolean) {
        AppPreferences.setSapOn(enabled)
    }

    fun getAudioTracks() = player?.getAudioTrackList()
    fun selectTextTrack(index: Int) {
        player?.selectTextTrack(index)
    }

    fun getTextTracks() = player?.getTextTrackList()

    fun selectAudioTrack(index: Int) {
        player?.selectAudioTrack(index)
    }

    fun getExoPlayer() = player?.getPlayer()

    // -------- ErrorCallbacks Code ---------------- //

    fun reportError(code: Int, message: String?) {
        getEventBus().postError(ErrorEvent(code, message))
    }

    fun reportErrorCode(code: Int) {
        reportError(code, null)
    }

    // -------- Player Code ---------------- //

    fun pausePlayback() {
        player?.pausePlayback()
    }

    fun resumePlayback() {
        player?.resumePlayback()
    }

    /**
     * Detaches this callback, then stops and releases the player, but keeps the reference; only
     * destroy nulls it.
     */
    fun releasePlayer() {
        Logger.logDebug("XYZ releasePlayer")
        player?.clearCallback(this@StreamingSdk)
        player?.stopAll()
        player?.release()
    }

    fun unmuteAudio() {
        player?.setAudioMuted(false)
    }


    /**
     * Reads the stream the player last held. Example: kind 2 with label "42" calls
     * startProgramSession(42, startTime), unmutes and returns true. Kind 3 plays the recording
     * named by the label and returns true. A label that is not a number, a null label, kind 1 or
     * no stream returns false.
     */
    fun resumePlayerLastStream(): Boolean {
        val lastStream = player?.getCurrentStream()
        val kind: Int? = lastStream?.streamKind
        Log.d("test", "resumePlayer: type = $kind")
        if (lastStream != null && lastStream.streamKind > 1) {
            Logger.logDebug("resumePlayer: returning as lastStream!!.type == DVR")
            lastStream.label?.let { id ->
                when (lastStream.streamKind) {
                    2 ->
                        // program: the label holds the channel id
                        id.toLongOrNull()?.let { channelId ->
                            startProgramSession(channelId, lastStream.startTime)
                            unmuteAudio()
                            return true
                        }

                    3 -> {
                        // recording
                        playRecording(id, null)
                        unmuteAudio()
                        return true
                    }
                }

            }
        }
        return false
    }

    fun resumePlayer() {
        // Returns quietly until there is a player, a loaded channel list and a foreground app.
        // ChannelsLoadedAction calls this again once channels arrive.
        if (player == null || !hasChannels() || BaseApplication.getInstance().isForeground.not()) {
            Logger.logDebug("resumePlayer: Don't have channels yet. Returning.")
            return
        }

        if (resumePlayerLastStream()) {
            Logger.logDebug("resumePlayer: Returning and Resuming LastStream")
        } else {
            // With no resumable program or recording: a player in STATE_READY restarts the saved
            // channel session and resumes. A player not ready, or no ExoPlayer at all, starts the
            // default channel from scratch.
            getExoPlayer()?.let {
                if (Player.STATE_READY == it.playbackState) {
                    resumeSavedChannel()
                    resumePlayback()
                } else playDefaultChannel()
            } ?: playDefaultChannel()

        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        listener?.onPlaybackStateChanged(
            playWhenReady,
            playbackState
        )
        // Only the combination of playWhenReady and STATE_READY clears isStarted; buffering or
        // paused states leave it set.
        if (playWhenReady && playbackState == Player.STATE_READY) isStarted = false
    }

    override fun onCuesChanged(cues: List<Cue>?) {
        listener?.onCuesChanged(cues)
    }

    override fun onPlayingChanged(isPlaying: Boolean) {
        // The snapshot is taken before forwarding, so it is already current when onProgramChanged
        // next reports.
        if (!isPlaying) currentProgram = getCurrentProgram()
        listener?.onIsPlayingChanged(isPlaying)
    }

    override fun onError(e: Exception?) {
        Logger.logError("SDK: Player Error: ${e?.message}")
        val app = BaseApplication.getInstance()
        // DVR is tested before program, so when both are stored the DVR message wins. With neither
        // stored, the channel message is used.
        val errorMessage = when {
            isDvrActive() -> app.getString(R.string.ad_play)
            isProgramActive() -> app.getString(R.string.max_bitrate)
            else -> app.getString(R.string.accessories)
        }
        listener?.onError(errorMessage)
    }

    // Player callback methods
    override fun onProgramChanged(stoppedAtMillis: Long, program: ProgramDetails?) {
        // Reports currentProgram, the snapshot from onPlayingChanged, rather than the program
        // argument.
        listener?.onPositionChanged(stoppedAtMillis, currentProgram)
    }

    override fun onPlaybackStopped() {
        listener?.onPlaybackStopped()
    }

    // -------- ServiceLib Code ---------------- //

    override fun onTracksChanged() {
        // Every track change reapplies the saved subtitle and audio languages, so new streams pick
        // them up without user action.
        selectDefaultSubtitle()
        selectDefaultAudio()
    }

    /**
     * Delegates the DRM license request to the controller. The result is null when no controller
     * exists.
     */
    override fun requestKey(streamId: Int, drmScheme: String, payload: String): String? =
        playbackController?.requestLicense(streamId, drmScheme, payload)

    // --------- Play/Start Stream Methods ------- //

    fun playDvrProgram(dvrProgram: DvrProgram, startPosition: Long?) {
        // The DVR program is stored before playback so isDvrActive and getChannelIndex see it. A
        // null id skips the recording session but the stream still starts.
        ServiceLocator.getInstance().setDvrProgram(dvrProgram)
        dvrProgram.id?.let { playRecording(recordingId = it, callback = null) }
        startStream(
            streamRequestFor(dvrProgram),
            startPosition ?: 0L
        )
    }

    /**
     * Example: position 15000 calls startStreamAt(request, 15000); position 0 or -1 calls
     * startStream(request). A null player does nothing.
     */
    private fun startStream(request: StreamPlayerController.StreamSource, position: Long) {
        // Only a positive position seeks through startStreamAt. Zero and negative positions use
        // plain startStream.
        position.takeIf { it > (0) }
            ?.let { player?.startStreamAt(request, position) }
            ?: player?.startStream(request)
    }

    fun playProgram(program: ProgramDetails, startPosition: Long) {
        // Stores the program, opens a program session at the program's start time, then streams
        // from startPosition.
        ServiceLocator.getInstance().setProgramDetails(program)
        startProgramSession(program.channelId, program.startTime)
        startStream(
            streamRequestFor(program),
            startPosition
        )
    }

    fun playChannel(vmxChannel: VmxChannel) {
        // Live channels always start at position 0, which means no seek.
        playChannelAtPosition(vmxChannel, 0L)
    }

    fun playDefaultChannel() {
        // The default is the last played channel from preferences. If that id is not in the
        // channel list, nothing plays.
        getDefaultChannel()?.let { playChannel(it) }
    }

    fun startChannelSession(channelId: Long) {
        // The session needs the player instance and the configured player type; without a player
        // nothing starts.
        player?.let {
            playbackController
                ?.startChannel(
                    channelId,
                    BaseApplication.getInstance().getConfig().playerType,
                    it
                )
        }
    }

    fun startProgramSession(channelId: Long, time: Long) {
        player?.let { playbackController?.startProgram(channelId, time, it) }
    }

    fun playChannelAtPosition(vmxChannel: VmxChannel, startPosition: Long) {
        startChannelSession(vmxChannel.id)
        startStream(streamRequestFor(vmxChannel), startPosition)
        // The last played id and the recent list are saved after starting, so getDefaultChannel,
        // resumeSavedChannel and getChannelIndex find this channel next time.
        AppPreferences.setLastPlayedChannel(vmxChannel.id)
        saveLastChannelId(vmxChannel.id)
    }

    fun stopPlayback() {
        // The controller session is stopped before the player streams.
        stopPlaySession()
        player?.stopAll()
    }

    fun stopPlaySession() {
        playbackController?.stop()
    }

    fun playRecording(recordingId: String, callback: BehaviorSubject<RecordingResponse>?) {
        // Needs both the player and the controller; if either is missing, the method returns
        // without telling the callback.
        val ownerPlayer = player ?: return
        val controller = playbackController ?: return
        controller.playRecording(
            recordingId,
            ownerPlayer,
            callback
        )
    }

    // -------- Local State Code ---------------- //

    fun resumeSavedChannel() {
        val lastChannelId = getSavedChannelId()
        // ChannelsLoadedAction treats 0 as "no channel saved", so only a positive id restarts a
        // session. Only the session is restarted here; no stream is started.
        if (0L < lastChannelId) {
            startChannelSession(lastChannelId)
        }
    }

    // -------- CMS Code ---------------- //

    fun setListener(listener: StreamingSdkListener?) {
        this.listener = listener
    }

    fun getDvrProgram() = ServiceLocator.getInstance().getDvrProgram()

    fun getDefaultChannel(): VmxChannel? = getChannel(AppPreferences.getLastPlayedChannel())

    fun getProgramDetails() = ServiceLocator.getInstance().getProgramDetails()

    fun getCurrentProgram(): ProgramDetails? = ServiceLocator.getInstance().getCurrentProgram().value

    private fun hasChannels() = ServiceLocator.getInstance().hasChannels()

    fun selectDefaultAudio() {
        selectAudioByLanguage(AppPreferences.getSapPreferredLang())
    }

    /**
     * Example: tracks [en, es] with preferred "fr" on a device set to "es" give index 1; on a "de"
     * device they give 0. A null preferred language matches a track whose language is null.
     */
    fun selectAudioByLanguage(preferredLang: String?) {
        val tracks = getAudioTracks()
        if (tracks.isNullOrEmpty()) return

        // Try to find exact language match first
        var audioIndex = tracks.indexOfFirst { it.language == preferredLang }

        // If exact match not found, try default system language
        if (audioIndex < 0) {
            val deviceLang = Locale.getDefault().language
            audioIndex = tracks.indexOfFirst { it.language == deviceLang }
        }

        // If still no match, use first available audio track
        if (audioIndex < 0) audioIndex = 0

        selectAudioTrack(audioIndex)
    }

    fun selectDefaultSubtitle() {
        selectSubtitleByLanguage(AppPreferences.getCcPreferredLang())
    }

    /**
     * Uses the same order as audio: preferred language, then device language, then the first
     * track. Whenever any text track exists, one is selected.
     */
    fun selectSubtitleByLanguage(preferredLang: String?) {
        val tracks = getTextTracks()
        if (tracks.isNullOrEmpty()) return

        // Try to find exact language match first
        var subtitleIndex = tracks.indexOfFirst { it.language == preferredLang }

        // If exact match not found, try default system language
        if (subtitleIndex < 0) {
            val deviceLang = Locale.getDefault().language
            subtitleIndex = tracks.indexOfFirst { it.language == deviceLang }
        }

        // If still no match, use first available subtitle track
        if (subtitleIndex < 0) subtitleIndex = 0

        selectTextTrack(subtitleIndex)
    }

    /**
     * Loads the channel list if it is not loaded yet.
     */
    fun fetchChannelsIfNeeded() {
        // Loads only when the list is empty. ChannelsLoadedAction receives the result and resumes
        // playback.
        if (!hasChannels()) ServiceLocator.getInstance().loadChannels(ChannelsLoadedAction)
    }

    fun saveLastChannelId(channelId: Long) {
        // An expired recent list is replaced by an empty one. Either way the id is added and the
        // same object is stored in ServiceLocator and in preferences.
        val currUserPrefs = AppPreferences.getRecentlyWatchedChannels().takeIf { it.isExpired().not() }
            ?: RecentlyWatched<Long>()
        currUserPrefs.add(channelId)
        ServiceLocator.getInstance().saveRecentChannels(currUserPrefs)
        AppPreferences.setRecentlyWatchedChannels(currUserPrefs)
    }

    fun clearSession() {
        // Wipes preferences and database tables only; the player and controller session are left
        // running.
        AppPreferences.clearAll()
        AppDatabase.getInstance(BaseApplication.getInstance()).clearAll()
    }

    fun saveSubtitleLanguage(language: String?) {
        // The language is saved first and then applied to the current tracks straight away.
        AppPreferences.setCcPreferredLang(language)
        selectSubtitleByLanguage(language)
    }

    fun saveAudioLanguage(language: String?) {
        AppPreferences.setSapPreferredLang(language)
        selectAudioByLanguage(language)
    }

    // -------- Private Code ---------------- //

    // Stream kinds: 1 = live channel, 2 = program, 3 = DVR recording
    private fun streamRequestFor(dvrProgram: DvrProgram): StreamPlayerController.StreamSource =
        StreamPlayerController.StreamSource().apply {
            // When streamUrl is null, uri keeps the default from StreamSource.
            dvrProgram.streamUrl?.let { uri = it }
            // Kind 3: the label holds the recording id. retryOffset falls back to 2300 when there
            // is no channel id or the channel is unknown.
            sourceType = 0
            startTime = dvrProgram.startTime
            streamKind = 3
            transportType = 1
            streamId = 0
            label = dvrProgram.id
            retryOffset = dvrProgram.channelId?.let { getChannel(it)?.segmentSize } ?: 2300L
        }

    private fun streamRequestFor(program: ProgramDetails): StreamPlayerController.StreamSource =
        StreamPlayerController.StreamSource().apply {
            program.streamUrl?.let { uri = it }
            sourceType = 0
            startTime = program.startTime
            streamKind = 2
            transportType = 1
            streamId = 0
            // resumePlayerLastStream parses this label back with toLongOrNull to restart the
            // program session.
            label = program.channelId.toString()
            retryOffset =
                getChannel(program.channelId)?.segmentSize
                    ?: 2300L
        }

    /**
     * Looks the id up in ServiceLocator; the result is null when the channel is not loaded.
     */
    private fun getChannel(channelId: Long) = ServiceLocator.getInstance().getChannel(channelId)
    private fun streamRequestFor(vmxChannel: VmxChannel): StreamPlayerController.StreamSource =
        StreamPlayerController.StreamSource().apply {
            vmxChannel.videoSrc?.let { uri = it }
            // Live channels take source type, transport, DRM scheme and stream id from the channel
            // itself; missing values fall back to 0.
            sourceType = vmxChannel.videoType ?: 0
            // no start time set
            startTime = C.TIME_UNSET
            streamKind = 1
            transportType = vmxChannel.strategy ?: 0
            drmScheme = vmxChannel.drmScheme
            streamId = vmxChannel.streamId ?: 0
            label = ""
            retryOffset = vmxChannel.segmentSize
        }

    fun getChannelIndex(): Int {
        // The id comes from the DVR program, then the program, then the saved channel. Example:
        // ids [5, 7, 9] with DVR channel 9 give 2. Id 4 is not found, so indexOf gives -1 and the
        // result is 0. A null list also gives 0.
        return ServiceLocator.getInstance().channels.value?.let { channels ->
            val channelId: Long? = if (ServiceLocator.getInstance().getDvrProgram() != null) {
                ServiceLocator.getInstance().getDvrProgram()!!.channelId
            } else if (ServiceLocator.getInstance().getProgramDetails() != null) {
                ServiceLocator.getInstance().getProgramDetails()!!.channelId
            } else {
                getSavedChannelId()
            }
            val selectedChannel = channels.firstOrNull { it.id == channelId }
            channels.indexOf(selectedChannel).takeIf { it > 0 } ?: 0
        } ?: 0
    }

    /**
     * Every authentication failure reports code 1005, whatever the throwable.
     */
    private object SessionErrorHandler : (Throwable?) -> Unit {
        override fun invoke(p1: Throwable?) {
            reportErrorCode(1005)
        }

    }

    private object SessionResponseFunction : (SessionResponse) -> Unit {
        override fun invoke(p1: SessionResponse) {
            onSessionResponse(p1)
        }

    }

    /**
     * Run by applyIfNotNull in authenticate with the live disposable, which the session uses to
     * hold its subscription.
     */
    private object AuthenticateAction : (CompositeDisposable) -> Unit {
        override fun invoke(disposables: CompositeDisposable) {
            BaseApplication.getSession().authenticate(
                SessionResponseFunction, SessionErrorHandler, disposables
            )
        }
    }

    // On success stores the DNS extensions and loads the channels; otherwise reports the error.
    private fun onSessionResponse(response: SessionResponse) {
        if (response.success) {
            Logger.logDebug("Authentication successful makeChannelsCall if !hasChannels() ")
            // A null dnsExt list skips the update and leaves the existing Retrofit map in place.
            response.dnsExt.applyIfNotNull(DnsExtMapAction)
            fetchChannelsIfNeeded()
        } else {
            reportError(response.errorCode, response.message)
            Logger.logDebug("SessionResponse Unsuccessful message = " + response.message)
        }
    }

    private object DnsExtMapAction : (ArrayList<DnsExt>) -> Unit {
        override fun invoke(dnsExtList: ArrayList<DnsExt>) {
            // associateBy keeps the last entry for a repeated base, so for two entries with base
            // "a" the second wins.
            val dnsExtMap = dnsExtList.associateBy { it.base }
            setDnsExtMap(dnsExtMap)
        }

    }

    private object ChannelsLoadedAction : (ArrayList<VmxChannel>) -> Unit {
        override fun invoke(channels: ArrayList<VmxChannel>) {
            // The first loaded channel becomes the default only when no channel was saved (0), so
            // resumePlayer then has a channel for playDefaultChannel.
            if (AppPreferences.getLastPlayedChannel() == 0L && channels.size > 0) {
                AppPreferences.setLastPlayedChannel(channels[0].id)
            }
            resumePlayer()
        }
    }

    fun setDnsExtMap(dnsExtMap: Map<String, DnsExt>?) {
        // A null map is logged and ignored, leaving the current Retrofit map unchanged.
        if (dnsExtMap == null) {
            Logger.logError("##### In setDnsExtMap dnsExtList == null ######")
            return
        }
        RetrofitFactory.getInstance().setDnsExtMap(dnsExtMap)

    }

    // -------- Getter Code ---------------- //

    fun getSavedAudioLanguage() = AppPreferences.getSapPreferredLang()
    fun getSavedSubtitleLanguage() = AppPreferences.getCcPreferredLang()
    /**
     * Read by resumeSavedChannel and getChannelIndex. ChannelsLoadedAction treats 0 as "none
     * saved".
     */
    fun getSavedChannelId() = AppPreferences.getLastPlayedChannel()
}
