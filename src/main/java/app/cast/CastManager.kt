package app.cast

import android.util.Log
import app.lantevan.isTrue
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.d_2
import com.google.android.gms.cast.framework.media.h_2
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.player.StreamingSdk
import m3.c_2
import n3.b_2
import n3.e_2
import n3.f_2
import n3.s_2

/**
 * CastManager - Cast functionality.
 *
 * Handles:
 * - Cast session lifecycle (start, resume, end)
 * - MediaInfo building with custom metadata
 * - Remote media load
 * - Progress tracking
 * - Pause/Resume state
 *
 * Uses VideoProvider for MediaInfo construction.
 */
object CastManager : s_2<e_2>, f_2 {

    /**
     * Tag for this class; the session logs below use "castLog" instead.
     */
    private const val TAG = "CastManager"

    interface CastCallbacks {
        fun onPlayingChanged(isPlaying: Boolean)
        fun onProgressChanged2(position: Long, duration: Long)
        fun onCastSessionStarted()
        fun onCastSessionEnded()
        fun onCastStateChanged(state: Int)
    }

    /**
     * Set by attach and cleared by detach, so every callback call is null-safe and a no-op while
     * detached.
     */
    private var callbacks: CastCallbacks? = null
    private var currentSession: e_2? = null
    private var currentMedia: MediaInfo? = null

    // Cast listener attached to the session when media is loaded at the local position
    private val sessionListener = object : c_2.d_2() {
        override fun a(status: Int) {
            super.a(status)
        }

        override fun b(statusCode: Int) {
            Log.d("castLog", "in onApplicationDisconnected p0 = " + statusCode)
            super.b(statusCode)
        }

        override fun c(metadata: m3.b_2?) {
            super.c(metadata)
        }

        override fun d() {
            super.d()
        }

        override fun e(status: Int) {
            super.e(status)
        }

        override fun f() {
            super.f()
        }
    }

    // Callbacks
    @JvmStatic
    fun getCallbacks(): CastCallbacks? {
        return callbacks
    }// Getters
    @JvmStatic
    fun getCurrentSession(): e_2? {
        return currentSession
    }

    private fun getPlaybackPosition(): Long {
        val playerState = StreamingSdk.getPlayerState()
        // Falls back to 0 when there is no local player state, so a cast load then starts from the
        // beginning.
        return playerState?.currentPosition ?: 0
    }

    // skipPosition: load without moving the receiver to the local player's position
    private fun loadMedia(playWhenReady: Boolean, skipPosition: Boolean) {
        val session = currentSession
        val media = currentMedia

        // Returns silently when no session is open or buildMediaInfo has not run yet.
        if (session == null || media == null) return

        val remoteMediaClient: h_2? = session.q()
        if (remoteMediaClient == null) return

        val builder = d_2.a_2()
            .j(media)
            .e(playWhenReady)


        // Only the session-start path attaches sessionListener and sends the local position.
        // loadProgram skips both, so a program picked while connected starts at the receiver's
        // default position.
        if (!skipPosition) {
            currentSession!!.r(sessionListener)
            currentSession!!.o(sessionListener);

            builder.h(getPlaybackPosition())
        }
        remoteMediaClient.u(builder.a())
    }

    /**
     * Build MediaInfo from program data.
     */
    fun buildMediaInfo(program: ProgramDetails, channel: VmxChannel?) {
        val programTitle =
            if (!program.title.isNullOrEmpty()) program.title!! else ""
        val programSubtitleText =
            if (!program.description.isNullOrEmpty()) program.description!! else ""
        val url =
            if (program.srcType == 1) (channel?.videoSrc ?: "") else (program.streamUrl ?: "")
        // streamId is 0 unless this is live TV with a channel.
        val streamId = if (program.srcType == 1 && channel != null) (channel.streamId ?: 0) else 0
        // May be null; VideoProvider then leaves channelId out of the custom data.
        val channelId = if (program.srcType == 1) (channel?.id) else program.channelId
        val imageUrl = if (!program.posterUrl.isNullOrEmpty()) program.posterUrl!! else ""

        // Duration: 5 min for live TV, calculate from program for others
        val duration = if (program.srcType == 1) {
            300000L
        } else {
            (program.endTime?.let { it - program.startTime } ?: 3600000L)
        }

        // Recordings (srcType 2) take recordingId; every other type takes dvrRecordingId.
        val dvrRecordingId = if (program.srcType == 2) program.recordingId else program.dvrRecordingId
        val isLive = when {
            program.srcType == 1 -> true // Live TV always has isLive = true
            // A recording counts as live only while its end time is still in the future.
            program.srcType == 2 && program.endTime != null -> program.endTime!! > System.currentTimeMillis() // Active recording
            else -> false
        }

        // Read when the MediaInfo is built, not when it is loaded.
        val position = getPlaybackPosition()

        currentMedia = VideoProvider.buildMediaInfo(
            programTitle = programTitle,
            programSubtitle = programSubtitleText,
            position = position,
            duration = duration,
            url = url,
            mimeType = "application/dash+xml",
            imgUrl = imageUrl,
            streamId = streamId,
            channelId = channelId,
            srcType = program.srcType,
            startTime = program.startTime,
            dvrRecordingId = dvrRecordingId,
            isLive = isLive,
            audioTracks = StreamingSdk.getAudioTracks(),
            textTracks = StreamingSdk.getTracks2()
        )
    }

    /**
     * Load a program for Cast playback.
     * Builds MediaInfo and starts media playback on Cast device.
     */
    fun loadProgram(program: ProgramDetails, channel: VmxChannel?) {
        // The MediaInfo is rebuilt even when disconnected, so a session started later loads this
        // program.
        buildMediaInfo(program, channel)
        if (isConnected()) {
            loadMedia(true, true)
        }
    }


    // ==================== Progress Tracking ====================

    /**
     * Listener for remote progress updates from the Cast device.
     */
    private val progressListener = h_2.e_2 { progress, duration ->
        relayProgress(progress, duration)
    }

    /**
     * Relay progress from Cast device to the appropriate callback.
     */
    private fun relayProgress(progress: Long, duration: Long) {
        reportProgress(progress, duration)
    }

    /**
     * Report progress to the registered callback.
     */
    private fun reportProgress(progress: Long, duration: Long) {
        var duration = duration
        val mediaClient = currentSession?.q()
        // Adjust for live streams
        if (mediaClient != null && mediaClient.p()) {
            duration = mediaClient.d() - mediaClient.e()
        }


        // The callback gets the adjusted duration when the branch above ran, not the listener's
        // value.
        callbacks?.onProgressChanged2(progress, duration)
    }

    fun getRemoteMediaInfo(): MediaInfo? {
        return currentSession?.q()?.i()
    }

    /**
     * Listener for playback state changes from the Cast device.
     */
    private val statusListener: PlaybackStateListener = PlaybackStateListener()

    /**
     * Handles Cast playback state changes (play/pause events).
     */
    private class PlaybackStateListener : h_2.a_2() {
        override fun g() {
            val session = getCurrentSession()
            if (session != null) {
                val remoteMediaClient = session.q()
                if (remoteMediaClient != null) {
                    val isPlaying = remoteMediaClient.r()
                    getCallbacks()?.onPlayingChanged(isPlaying)
                }
            }
        }

        override fun c() {

        }

        override fun d() {
        }

        override fun e() {
        }

        override fun f() {
        }
    }

    // ==================== Session Callbacks ====================

    // Session ended: drop it and notify
    override fun d(session: e_2, error: Int) {
        Log.d("castLog", "in onSessionEnded session = " + session + "  error = " + error)
        // A mismatch is only logged; currentSession is cleared in either case.
        if (session != currentSession) {
            Log.d(
                "castLog",
                "in onSessionEnded session != mCastSession \$\$\$\$\$\$ Check why this is happening"
            )
        }

        // With no session, isConnected is false and seek, volume and play/pause do nothing.
        currentSession = null
        callbacks?.onCastSessionEnded()
    }

    // Session ending: hand the remote position back to the local player and detach listeners
    override fun h(session: e_2) {
        Log.d("castLog", "in onSessionEnding")



        // Sends 0 when the session has no q() result.
        StreamingSdk.getPlayerState()?.seekTo(session.q()?.f() ?: 0L)
        session.q()?.D(progressListener);
        session.q()?.J(statusListener)
    }

    // Session resumed: reattach listeners
    override fun g(session: e_2, wasSuspended: Boolean) {
        Log.d("castLog", "in onSessionResumed session = " + session + " wasSuspended = " + wasSuspended)
        currentSession = session

        // Attached the same way as in the started callback, so resumed and new sessions both
        // report progress.
        session.q()?.c(progressListener, 1000);
        currentSession?.q()?.B(statusListener);

        callbacks?.onCastSessionStarted()
    }

    override fun i(session: e_2, error: Int) {
        callbacks?.onCastSessionEnded()
    }

    override fun f(session: e_2, sessionId: String) {
    }

    override fun e(session: e_2, error: Int) {
        // Only progressListener is detached here; statusListener stays.
        session.q()?.D(progressListener)
    }

    // Session started: attach listeners and load the current media
    override fun c(session: e_2, sessionId: String) {
        Log.d("castLog", "in onSessionStarted getCurrentPlayingPosition() = " + getPlaybackPosition() + " sessionId = " + sessionId);
        currentSession = session;

        session.q()?.c(progressListener, 1000)
        currentSession?.q()?.B(statusListener);
        // Positioned load so the receiver continues where the local player was.
        loadMedia(true, false);
        callbacks?.onCastSessionStarted()
    }

    override fun b(session: e_2) {}

    override fun j(session: e_2, error: Int) {}

    fun seekTo(newProgress: Long) {
        val opt = m3.h_2.a_2()
            .d(newProgress)
            .e(0)
            .c(false)
            .a()
        currentSession?.q()?.H(opt)
    }

    fun togglePlayPause() {
        val session = currentSession
        if (session != null) {
            // A null result counts as not playing, so the else branch runs.
            val isPlaying = session.q()?.r().isTrue()
            val mediaClient = session.q()
            if (isPlaying) mediaClient?.x() else mediaClient?.v()
        }
    }

    override fun a(newState: Int) {
        Log.d("castLog", "in onCastStateChanged newState = " + newState)
        callbacks?.onCastStateChanged(newState)
    }

    /**
     * Registers a session manager listener
     */
    fun attach(castCallbacks: CastCallbacks) {
        this.callbacks = castCallbacks
        val castContext = b_2.f(BaseApplication.getInstance())
        // detach undoes both registrations; call them in pairs so this object is not registered
        // twice.
        castContext.a(this)
        castContext.d().a(this, e_2::class.java)
    }

    fun detach() {
        this.callbacks = null
        val castContext = b_2.f(BaseApplication.getInstance())
        castContext.g(this)
        castContext.d()
            .e(this, e_2::class.java)
    }

    fun setVolume(progress: Int) {
        // Maps a 0..15 slider to 0.0..1.0; 6 gives 0.4 and 15 gives 1.0.
        val volume = progress.toDouble() / 15
        currentSession?.s(volume)
    }

    val deviceName: String get() {
        // Returned when there is no session, no device, or the device has no name.
        var castName = "Unknown Device"
        val device: CastDevice? = currentSession?.p()
        if (device?.y() != null) {
            castName = device.y() as String
        }
        return castName
    }

    // ==================== State ====================

    fun isConnected(): Boolean {
        // False whenever currentSession is null.
        return currentSession?.c() == true
    }

}
