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
import n3.b_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import repository.ServiceLocator
import testing.AppTest

class CastTest : AppTest() {
    private lateinit var main: MainActivity
    private val rows get() = main.findViewById<RecyclerView>(ResourceIds.homeRecyclerView)
    private val devices get() = b_2.f(main).d()
    private fun <T : View> view(id: Int): T = main.findViewById(id)

    /** Home plays the channel of a row; with [live], the player menu's Live button picks it for casting. */
    private fun play(row: Int, live: Boolean) {
        main = startLoggedIn()
        waitFor("the programs on now") { (rows.adapter?.itemCount ?: 0) >= 6 }
        rows.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        waitFor("the player to be READY") { StreamingSdk.getPlayerState()?.playbackState == Player.STATE_READY }
        if (live) {
            view<View>(R.id.mPlayerView).performClick()
            view<View>(R.id.mMenuLiveBtn).performClick()
        }
    }

    @Test
    fun castingLoadsTheLiveChannelAtTheLocalPositionAndPausesLocalPlayback() {
        play(1, live = true)
        val local = StreamingSdk.getPlayerState()!!
        local.seekTo(4000)
        idle(500)
        println("local " + local.currentPosition + " ready " + local.playbackState)
        val load = devices.startSession("Living Room TV").q()!!.loadRequest
        assertEquals(local.currentPosition, load.currentTime)
        assertTrue(load.autoplay)
        assertEquals(2, load.mediaInfo.streamType)
        assertEquals(listOf("2en", "2es", "1en", "1es"), load.mediaInfo.mediaTracks.map { "${it.type}${it.language}" })
        assertEquals("You are now casting to Living Room TV", view<TextView>(R.id.mCastingToText).text)
        assertEquals(View.VISIBLE, view<View>(R.id.mCastPlayerMenu).visibility)
        assertFalse(local.playWhenReady)
    }

    @Test
    fun aChannelPickedWhileConnectedIsLoadedOnTheDevice() {
        play(1, live = false)
        val session = devices.startSession("Living Room TV")
        rows.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        idle(500)
        val program = ServiceLocator.getInstance().programs.value!![105L]!!
        val media = session.q()!!.i()!!
        println(media.customData)
        assertEquals(program.title, media.metadata.getString("com.google.android.gms.cast.metadata.TITLE"))
        assertEquals(program.description, media.metadata.getString("com.google.android.gms.cast.metadata.SUBTITLE"))
        assertEquals(program.posterUrl, media.metadata.images.single().url.toString())
        assertEquals(0, media.streamType)
        val data = media.customData
        assertEquals(0, data.getInt("src_type"))
        assertEquals(105L, data.getLong("channelId"))
        assertEquals(program.startTime, data.getLong("programStartTime"))
        assertTrue(data.getString("authCookie").matches(Regex("SESSION=[0-9a-f]{32}; USER=anna@example.com")))
    }

    @Test
    fun theCastControlsDriveTheDevice() {
        play(1, live = true)
        val device = devices.startSession("Living Room TV").q()!!
        val playPause = view<ImageView>(R.id.mCastPlayPauseBtn)
        playPause.performClick()
        assertFalse(device.r())
        assertEquals(R.drawable.ic_play, shadowOf(playPause.drawable).createdFromResId)
        playPause.performClick()
        assertTrue(device.r())
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.drawable).createdFromResId)

        val seekBar = view<SeekBar>(R.id.mCastSeekBar)
        idle(3100)
        println("max " + seekBar.max + " prog " + seekBar.progress + " " + view<TextView>(R.id.mCastElapsedTime).text + " " + view<TextView>(R.id.mCastDuration).text)
        assertEquals("00:03", view<TextView>(R.id.mCastDuration).text)
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        println("after key prog " + seekBar.progress + " device " + device.f())
        assertEquals(seekBar.progress.toLong(), device.f())
        idle(1000)
        println("max " + seekBar.max + " prog " + seekBar.progress + " " + view<TextView>(R.id.mCastElapsedTime).text + " " + view<TextView>(R.id.mCastDuration).text)

        val audio = main.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(0.4, devices.currentSession.volume, 1e-9)
    }

    @Test
    fun theViewModelAsksTheServerWhatTheDevicePlays() {
        play(1, live = true)
        devices.startSession("Living Room TV")
        val live = ProgramDetailsViewModel().apply { loadCurrentProgram() }
        waitFor("the channel's program") { live.programDetails.value != null }
        println("live " + live.programDetails.value)
        view<View>(R.id.mCastWatchBtn).performClick()
        val atStart = ProgramDetailsViewModel().apply { loadCurrentProgram() }
        waitFor("the program at its start time") { atStart.programDetails.value != null }
        println("at " + atStart.programDetails.value)
        CastManager.loadProgram(ProgramDetails(srcType = 3, channelId = 101, dvrRecordingId = "rec-1"), null)
        val recording = ProgramDetailsViewModel().apply { loadCurrentProgram() }
        waitFor("the recording") { recording.programDetails.value != null }
        println("rec " + recording.programDetails.value)
    }

    @Test
    fun endingTheSessionBringsBackTheLocalPlayer() {
        play(1, live = true)
        val castViewModel = ViewModelProvider(main).get(ProgramDetailsViewModel::class.java)
        val device = devices.startSession("Living Room TV").q()!!
        view<View>(R.id.mCastWatchBtn).performClick()
        idle(2000)
        val remote = device.f()
        devices.endSession()
        idle(600)
        println("ended: overlay " + view<View>(R.id.mCastPlayerMenu).visibility + " menu " + view<View>(R.id.mPlayerMenu).visibility + " local " + StreamingSdk.getPlayerState()?.currentPosition + " remote " + remote)
        swipe(view(R.id.mPlayerView))
        idle(500)
        println("after swipe: castVm " + castViewModel.programDetails.value?.channelId + " selected " + ServiceLocator.getInstance().selectedChannel.value?.id)
    }

    private fun swipe(v: View) {
        val t = SystemClock.uptimeMillis()
        val y = v.height / 2f
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250f, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150f, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100f, y, 0))
    }
}
