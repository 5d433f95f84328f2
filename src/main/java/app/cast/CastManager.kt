/*
 * Bridges the local player and a Google Cast receiver as a singleton that attach registers with
 * the shared CastContext and detach removes. buildMediaInfo turns a program and optional channel
 * into a MediaInfo kept in currentMedia. That media is sent to the receiver either when a session
 * starts, at the local player's position, or when loadProgram is called while connected. Session
 * callbacks keep currentSession up to date and hook a progress listener and a status callback onto
 * the session's RemoteMediaClient, which pass position, duration and play state to the one
 * registered CastCallbacks. Remote controls such as seekTo, togglePlayPause and setVolume do
 * nothing while no session is held.
 */
package app.cast

import android.util.Log
import app.lantevan.isTrue
import com.google.android.gms.cast.ApplicationMetadata
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.player.StreamingSdk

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
object CastManager : SessionManagerListener<CastSession>, CastStateListener {

    private const val TAG = "CastManager"

    /**
     * Receives every event this object reports; only one instance is held at a time, set by attach
     * and cleared by detach, so events raised outside that window are dropped by the null-safe
     * calls.
     */
    interface CastCallbacks {
        fun onPlayingChanged(isPlaying: Boolean)
        fun onCastProgressChanged(position: Long, duration: Long)
        fun onCastSessionStarted()
        fun onCastSessionEnded()
        fun onCastStateChanged(state: Int)
    }

    private var callbacks: CastCallbacks? = null
    /**
     * Set on session start or resume and cleared on session end; every remote operation reads it,
     * so it is null before the first session and after onSessionEnded.
     */
    private var currentSession: CastSession? = null
    /**
     * Last media built by buildMediaInfo, kept so that a session started later can load it;
     * nothing here clears it, so a new session loads the most recently built program.
     */
    private var currentMedia: MediaInfo? = null

    // Cast listener attached to the session when media is loaded at the local position
    private val castListener = object : Cast.Listener() {
        override fun onActiveInputStateChanged(status: Int) {
            super.onActiveInputStateChanged(status)
        }

        override fun onApplicationDisconnected(statusCode: Int) {
            Log.d("castLog", "in onApplicationDisconnected p0 = " + statusCode)
            super.onApplicationDisconnected(statusCode)
        }

        override fun onApplicationMetadataChanged(metadata: ApplicationMetadata?) {
            super.onApplicationMetadataChanged(metadata)
        }

        override fun onApplicationStatusChanged() {
            super.onApplicationStatusChanged()
        }

        override fun onStandbyStateChanged(status: Int) {
            super.onStandbyStateChanged(status)
        }

        override fun onVolumeChanged() {
            super.onVolumeChanged()
        }
    }

    // Callbacks
    @JvmStatic
    fun getCallbacks(): CastCallbacks? {
        return callbacks
    }// Getters
    @JvmStatic
    fun getCurrentSession(): CastSession? {
        return currentSession
    }

    /**
     * Local player position in milliseconds, or 0 when no player exists; used both for the
     * MediaInfo position and as the load start time.
     */
    private fun getPlaybackPosition(): Long {
        val playerState = StreamingSdk.getExoPlayer()
        return playerState?.currentPosition ?: 0
    }

    // skipPosition: load without moving the receiver to the local player's position
    private fun loadMedia(playWhenReady: Boolean, skipPosition: Boolean) {
        val session = currentSession
        val media = currentMedia

        // Both a session and built media are required, so loading before buildMediaInfo or outside
        // a session is skipped without any report.
        if (session == null || media == null) return

        val remoteMediaClient: RemoteMediaClient? = session.getRemoteMediaClient()
        // A session without a media client also skips the load.
        if (remoteMediaClient == null) return

        val builder = MediaLoadRequestData.Builder()
            .setMediaInfo(media)
            .setAutoplay(playWhenReady)


        // Only the session-start path attaches castListener and sends the local position.
        // loadProgram skips both, so a program picked while connected starts at the receiver's
        // default position.
        if (!skipPosition) {
            // Removing before adding means repeated session starts do not stack registrations of
            // the same listener.
            session.removeCastListener(castListener)
            session.addCastListener(castListener);

            // The receiver starts where the local player is, e.g. a local position of 90000 ms
            // starts the cast 1.5 minutes in.
            builder.setCurrentTime(getPlaybackPosition())
        }
        remoteMediaClient.load(builder.build())
    }

    /**
     * Build MediaInfo from program data.
     */
    fun buildMediaInfo(program: ProgramDetails, channel: VmxChannel?) {
        // A missing or empty title or description becomes an empty string rather than null.
        val programTitle =
            if (!program.title.isNullOrEmpty()) program.title!! else ""
        val programSubtitleText =
            if (!program.description.isNullOrEmpty()) program.description!! else ""
        val url =
            if (program.srcType == 1) (channel?.videoSrc ?: "") else (program.streamUrl ?: "")
        val streamId = if (program.srcType == 1 && channel != null) (channel.streamId ?: 0) else 0
        val channelId = if (program.srcType == 1) (channel?.id) else program.channelId
        val imageUrl = if (!program.posterUrl.isNullOrEmpty()) program.posterUrl!! else ""

        // Duration: 5 min for live TV, calculate from program for others
        val duration = if (program.srcType == 1) {
            300000L
        } else {
            (program.endTime?.let { it - program.startTime } ?: 3600000L)
        }

        // srcType 2 takes the program's recordingId; every other type takes its dvrRecordingId.
        val dvrRecordingId = if (program.srcType == 2) program.recordingId else program.dvrRecordingId
        val isLive = when {
            program.srcType == 1 -> true // Live TV always has isLive = true
            // For srcType 2 the media is live only while endTime is still ahead of the clock: an
            // endTime one minute ahead gives true, one minute past gives false.
            program.srcType == 2 && program.endTime != null -> program.endTime!! > System.currentTimeMillis() // Active recording
            else -> false
        }

        // Position and track lists are read at build time, so a MediaInfo built earlier keeps the
        // values from that moment.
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
            textTracks = StreamingSdk.getTextTracks()
        )
    }

    /**
     * Load a program for Cast playback.
     * Builds MediaInfo and starts media playback on Cast device.
     */
    fun loadProgram(program: ProgramDetails, channel: VmxChannel?) {
        // currentMedia is replaced even when not connected, so the next session start loads this
        // program at the local position.
        buildMediaInfo(program, channel)
        if (isConnected()) {
            loadMedia(true, true)
        }
    }


    // ==================== Progress Tracking ====================

    /**
     * Listener for remote progress updates from the Cast device.
     */
    private val progressListener = RemoteMediaClient.ProgressListener { progress, duration ->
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
        val mediaClient = currentSession?.getRemoteMediaClient()
        // Adjust for live streams
        if (mediaClient != null && mediaClient.isLiveStream()) {
            // For live streams the receiver's duration is replaced by the width of the seekable
            // window, e.g. a range of 10000..310000 reports 300000.
            duration = mediaClient.getApproximateLiveSeekableRangeEnd() - mediaClient.getApproximateLiveSeekableRangeStart()
        }


        callbacks?.onCastProgressChanged(progress, duration)
    }

    fun getRemoteMediaInfo(): MediaInfo? {
        // Returns what the receiver reports it is playing, which can differ from currentMedia;
        // null without a session or media client.
        return currentSession?.getRemoteMediaClient()?.getMediaInfo()
    }

    /**
     * Listener for playback state changes from the Cast device.
     */
    private val statusListener: PlaybackStateListener = PlaybackStateListener()

    /**
     * Handles Cast playback state changes (play/pause events).
     */
    private class PlaybackStateListener : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            // Reads state through the current session, not the client that fired the callback, and
            // runs on every status update, so onPlayingChanged can repeat the same value.
            val session = getCurrentSession()
            if (session != null) {
                val remoteMediaClient = session.getRemoteMediaClient()
                if (remoteMediaClient != null) {
                    val isPlaying = remoteMediaClient.isPlaying()
                    getCallbacks()?.onPlayingChanged(isPlaying)
                }
            }
        }

        override fun onMetadataUpdated() {

        }

        override fun onPreloadStatusUpdated() {
        }

        override fun onQueueStatusUpdated() {
        }

        override fun onSendingRemoteMediaRequest() {
        }
    }

    // ==================== Session Callbacks ====================

    // Session ended: drop it and notify
    override fun onSessionEnded(session: CastSession, error: Int) {
        Log.d("castLog", "in onSessionEnded session = " + session + "  error = " + error)
        if (session != currentSession) {
            Log.d(
                "castLog",
                "in onSessionEnded session != mCastSession \$\$\$\$\$\$ Check why this is happening"
            )
        }

        // Cleared even when the ended session differs from the one held.
        currentSession = null
        callbacks?.onCastSessionEnded()
    }

    // Session ending: hand the remote position back to the local player and detach listeners
    override fun onSessionEnding(session: CastSession) {
        Log.d("castLog", "in onSessionEnding")



        // Runs while the session is ending and its client is still reachable; the local player
        // seeks to the receiver's approximate position, or to 0 when no client exists.
        StreamingSdk.getExoPlayer()?.seekTo(session.getRemoteMediaClient()?.getApproximateStreamPosition() ?: 0L)
        session.getRemoteMediaClient()?.removeProgressListener(progressListener);
        session.getRemoteMediaClient()?.unregisterCallback(statusListener)
    }

    // Session resumed: reattach listeners
    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        Log.d("castLog", "in onSessionResumed session = " + session + " wasSuspended = " + wasSuspended)
        currentSession = session

        // A resumed session gets its listeners again but no new load, so the receiver keeps
        // playing what it had.
        session.getRemoteMediaClient()?.addProgressListener(progressListener, 1000);
        currentSession?.getRemoteMediaClient()?.registerCallback(statusListener);

        callbacks?.onCastSessionStarted()
    }

    override fun onSessionStartFailed(session: CastSession, error: Int) {
        // A failed start is reported through onCastSessionEnded, the same as an end.
        callbacks?.onCastSessionEnded()
    }

    override fun onSessionResuming(session: CastSession, sessionId: String) {
    }

    override fun onSessionSuspended(session: CastSession, reason: Int) {
        // Only the progress listener is removed here; the status callback stays registered.
        session.getRemoteMediaClient()?.removeProgressListener(progressListener)
    }

    // Session started: attach listeners and load the current media
    override fun onSessionStarted(session: CastSession, sessionId: String) {
        Log.d("castLog", "in onSessionStarted getCurrentPlayingPosition() = " + getPlaybackPosition() + " sessionId = " + sessionId);
        currentSession = session;

        session.getRemoteMediaClient()?.addProgressListener(progressListener, 1000)
        currentSession?.getRemoteMediaClient()?.registerCallback(statusListener);
        // Loads currentMedia with autoplay from the local position; nothing loads if
        // buildMediaInfo has not run yet.
        loadMedia(true, false);
        callbacks?.onCastSessionStarted()
    }

    override fun onSessionStarting(session: CastSession) {}

    override fun onSessionResumeFailed(session: CastSession, error: Int) {}

    fun seekTo(position: Long) {
        // Position is in milliseconds; the resume state and the infinite-seek flag are fixed.
        val opt = MediaSeekOptions.Builder()
            .setPosition(position)
            .setResumeState(0)
            .setIsSeekToInfinite(false)
            .build()
        currentSession?.getRemoteMediaClient()?.seek(opt)
    }

    fun togglePlayPause() {
        val session = currentSession
        if (session != null) {
            // A missing client counts as not playing, and the null-safe play call then does
            // nothing.
            val isPlaying = session.getRemoteMediaClient()?.isPlaying().isTrue()
            val mediaClient = session.getRemoteMediaClient()
            if (isPlaying) mediaClient?.pause() else mediaClient?.play()
        }
    }

    override fun onCastStateChanged(newState: Int) {
        Log.d("castLog", "in onCastStateChanged newState = " + newState)
        callbacks?.onCastStateChanged(newState)
    }

    /**
     * Registers a session manager listener
     */
    fun attach(castCallbacks: CastCallbacks) {
        // A second attach replaces the held callbacks, and its listener registrations go to the
        // same shared CastContext.
        this.callbacks = castCallbacks
        // The application instance supplies the context, so the shared CastContext does not depend
        // on the caller.
        val castContext = CastContext.getSharedInstance(BaseApplication.getInstance())
        castContext.addCastStateListener(this)
        castContext.getSessionManager().addSessionManagerListener(this, CastSession::class.java)
    }

    fun detach() {
        this.callbacks = null
        val castContext = CastContext.getSharedInstance(BaseApplication.getInstance())
        castContext.removeCastStateListener(this)
        castContext.getSessionManager()
            .removeSessionManagerListener(this, CastSession::class.java)
    }

    fun setVolume(streamVolume: Int) {
        // Maps a 0..15 stream volume to 0.0..1.0; 6 gives 0.4 and 15 gives 1.0.
        val volume = streamVolume.toDouble() / 15
        currentSession?.setVolume(volume)
    }

    val deviceName: String get() {
        // The fixed label is returned whenever there is no session, no device or no friendly name.
        var castName = "Unknown Device"
        val device: CastDevice? = currentSession?.getCastDevice()
        if (device?.getFriendlyName() != null) {
            castName = device.getFriendlyName()
        }
        return castName
    }

    // ==================== State ====================

    fun isConnected(): Boolean {
        // False when no session is held.
        return currentSession?.isConnected() == true
    }

}
