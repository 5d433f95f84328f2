/*
 * End-to-end Robolectric tests of casting from MainActivity. play() logs in, waits for the home
 * list and a ready player and can switch to live. Each test then starts a session on a named
 * device and checks the load request, media info, cast overlay and local player. Helpers read
 * views, ServiceLocator's programs and the activity's ProgramDetailsViewModel.
 */
package app.cast

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.resources.ProgramDetailsViewModel
import app.resources.ResourceIds
import com.google.android.exoplayer2.Player
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.player.StreamingSdk
import com.google.android.gms.cast.framework.CastContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import repository.ServiceLocator
import testing.AppTest

class CastTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * A getter because main is only assigned in play().
     */
    private val devices get() = CastContext.getSharedInstance(main).sessionManager
    /**
     * Throws while the programs are not loaded.
     */
    private val programs get() = ServiceLocator.getInstance().programs.value!!
    /**
     * ViewModelProvider returns the same instance for the same activity, so this is the model the
     * screens use.
     */
    private val castViewModel get() = ViewModelProvider(main).get(ProgramDetailsViewModel::class.java)
    private fun <T : View> view(id: Int): T = main.findViewById(id)
    /**
     * Throws when the row's view holder is not laid out.
     */
    private fun tapRow(row: Int) = view<RecyclerView>(ResourceIds.homeRecyclerView).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    /**
     * The session's remote client is where the cast loads arrive.
     */
    private fun startCasting() = devices.startSession("Living Room TV").remoteMediaClient!!

    /** Home plays channel 102; with [live], the player menu's Live button picks it for casting. */
    private fun play(live: Boolean) {
        main = startLoggedIn()
        // At least six rows, so the later taps on rows 1 and 4 find laid-out holders.
        waitFor("the programs on now") { (view<RecyclerView>(ResourceIds.homeRecyclerView).adapter?.itemCount ?: 0) >= 6 }
        tapRow(1)
        waitFor("the player to be READY") { StreamingSdk.getExoPlayer()?.playbackState == Player.STATE_READY }
        if (live) {
            // A tap on the player opens its menu so the Live button can be clicked.
            view<View>(R.id.mPlayerView).performClick()
            view<View>(R.id.mMenuLiveBtn).performClick()
            waitFor("the channel to play again") { StreamingSdk.getExoPlayer()!!.run { playbackState == Player.STATE_READY && currentPosition > 0 } }
        }
    }

    private fun loadedProgram(): ProgramDetails {
        // A fresh model rather than the activity's, used only for the server request it makes.
        val viewModel = ProgramDetailsViewModel().apply { loadCurrentProgram() }
        waitFor("the server's answer") { viewModel.programDetails.value != null }
        return viewModel.programDetails.value!!
    }

    @Test
    fun castingLoadsTheChannelAtTheLocalPositionAndPausesLocalPlayback() {
        play(live = true)
        val local = StreamingSdk.getExoPlayer()!!
        // The request sent when the session starts, before any button is pressed.
        val load = startCasting().loadRequest
        assertTrue(load.currentTime > 0)
        // Casting resumes at exactly the local position.
        assertEquals(local.currentPosition, load.currentTime)
        assertTrue(load.autoplay)
        // Live playback loads as stream type 2; a program picked from the list loads as 0.
        assertEquals(2, load.mediaInfo.streamType)
        assertEquals(102L, load.mediaInfo.customData.getLong("channelId"))
        assertEquals("You are now casting to Living Room TV", view<TextView>(R.id.mCastingToText).text)
        assertEquals(View.VISIBLE, view<View>(R.id.mCastPlayerMenu).visibility)
        // Local playback pauses once the device takes over.
        assertFalse(local.playWhenReady)
    }

    @Test
    fun programsPickedWhileConnectedAreLoadedOnTheDevice() {
        play(live = false)
        val device = startCasting()
        // Row 4 is channel 105, the key read on the next line.
        tapRow(4)
        val program = programs[105L]!!
        var media = device.mediaInfo!!
        assertEquals(program.title, media.metadata.getString("com.google.android.gms.cast.metadata.TITLE"))
        assertEquals(program.description, media.metadata.getString("com.google.android.gms.cast.metadata.SUBTITLE"))
        assertEquals(program.posterUrl, media.metadata.images.single().url.toString())
        assertEquals(0, media.streamType)
        assertEquals(listOf("0", "105", "${program.startTime}"), listOf("src_type", "channelId", "programStartTime").map { media.customData.getString(it) })
        // The cookie holds a 32-hex-digit SESSION and the test account's USER.
        assertTrue(media.customData.getString("authCookie").matches(Regex("SESSION=[0-9a-f]{32}; USER=anna@example.com")))
        // The cast overlay's Watch button sends the program with the playing stream's tracks.
        waitFor("the tracks of channel 105") { StreamingSdk.getAudioTracks()?.size == 2 }
        view<View>(R.id.mCastWatchBtn).performClick()
        media = device.mediaInfo!!
        assertEquals(2, media.customData.getInt("src_type"))
        // Type 2 tracks come before type 1, each in en then es.
        assertEquals(listOf("2en", "2es", "1en", "1es"), media.mediaTracks.map { "${it.type}${it.language}" })
    }

    @Test
    fun aRecordingPlayedWhileCastingLeavesTheLocalPlayerPaused() {
        play(live = false)
        startCasting()
        view<View>(R.id.navigation_recordings).performClick()
        // The third recording, then the dialog's start button.
        waitFor("the recordings") { view<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(2) != null }
        view<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.mPlaybackStartBtn).performClick()
        val local = StreamingSdk.getExoPlayer()!!
        // The recording is loaded locally, as its /dvr/ URI shows, but kept paused.
        assertTrue(local.currentMediaItem!!.localConfiguration!!.uri.toString().contains("/dvr/"))
        assertFalse(local.playWhenReady)
    }

    @Test
    fun castControlsDriveTheDeviceAndShowItsProgress() {
        play(live = true)
        val device = startCasting()
        val playPause = view<ImageView>(R.id.mCastPlayPauseBtn)
        // Each tap toggles the device, and the icon shows the action the next tap will take.
        playPause.performClick()
        assertFalse(device.isPlaying)
        assertEquals(R.drawable.ic_play, shadowOf(playPause.drawable).createdFromResId)
        playPause.performClick()
        assertTrue(device.isPlaying)
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.drawable).createdFromResId)

        // After 3100 ms the live range is at least 3000 ms long.
        idle(3100)
        val seekBar = view<SeekBar>(R.id.mCastSeekBar)
        // A live stream: the range up to the live edge, where the device plays.
        assertTrue(seekBar.max >= 3000)
        assertEquals(seekBar.max, seekBar.progress)
        val elapsed = view<TextView>(R.id.mCastElapsedTime).text.toString()
        // Elapsed time between 00:03 and 00:09, shown also as the duration because the device is
        // at the live edge.
        assertTrue(elapsed.matches(Regex("00:0[3-9]")))
        assertEquals(elapsed, view<TextView>(R.id.mCastDuration).text.toString())
        // DPAD left steps the bar back, and the device seeks to the new progress.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(seekBar.progress < seekBar.max)
        assertEquals(seekBar.progress.toLong(), device.approximateStreamPosition)

        val audio = main.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // 0.4 is 6 of the 15 steps that setVolume maps onto 0..1.
        assertEquals(0.4, devices.currentSession.volume, 1e-9)
    }

    @Test
    fun theViewModelAsksTheServerForWhatTheDevicePlays() {
        play(live = true)
        startCasting()
        val now = programs[102L]!!
        // With a session running, the model asks for what the device plays: channel 102's current
        // program.
        assertEquals(now.programId, loadedProgram().programId)
        // srcType 2 starting 1 ms before the current program asks for the program that ends when
        // it starts.
        castViewModel.selectProgramAndPause(ProgramDetails(srcType = 2, channelId = 102, startTime = now.startTime - 1), null)
        assertEquals(now.startTime, loadedProgram().endTime)
        // A dvrRecordingId asks for that recording.
        castViewModel.selectProgramAndPause(ProgramDetails(channelId = 102, dvrRecordingId = "rec-1"), null)
        assertEquals("rec-1", loadedProgram().dvrRecordingId)
    }

    @Test
    fun endingTheSessionBringsBackTheLocalPlayerAndLiveUpdates() {
        play(live = true)
        val device = startCasting()
        // Watch moves playback to the device, and 2000 ms idle lets its position advance.
        view<View>(R.id.mCastWatchBtn).performClick()
        idle(2000)
        val remotePosition = device.approximateStreamPosition
        devices.endSession()
        assertEquals(View.GONE, view<View>(R.id.mCastPlayerMenu).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.mPlayerMenu).visibility)
        // After the session ends, local playback continues from the device's position.
        assertEquals(remotePosition, StreamingSdk.getExoPlayer()!!.currentPosition)
        // A swipe on the player moves to channel 101, and the cast model follows it again.
        val player = view<View>(R.id.mPlayerView)
        val t = SystemClock.uptimeMillis()
        // Down at x 300, move to 200, up at 100, 10 ms apart: a leftward swipe.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 100f).forEachIndexed { i, (action, x) ->
            player.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, x, 100f, 0))
        }
        idle(500)
        // Once the swipe switches channels, the cast model follows the local player again.
        assertEquals(101L, castViewModel.programDetails.value!!.channelId)
    }
}
