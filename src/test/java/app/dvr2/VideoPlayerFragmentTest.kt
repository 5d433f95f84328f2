/*
 * Drives the video player fragment end to end through the main activity. A helper taps a row of
 * the home list and waits until the shared ExoPlayer is READY and playing. It then takes the
 * player fragment from the home fragment's child fragment manager. One test checks the overlay's
 * program texts and rating against the repository's program map, the menu's hide and show, the
 * play/pause, caption and resize buttons, and a swipe that changes channel and causes a play start
 * on the server. The other test makes the stream fail and checks that exit, even with the controls
 * locked, returns the player to idle and clears the last stream.
 */
package app.dvr2

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.recyclerview.widget.RecyclerView
import app.data.AppPreferences
import app.resources.ResourceIds
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.player.StreamingSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import repository.ServiceLocator
import testing.AppTest

class VideoPlayerFragmentTest : AppTest() {
    /**
     * The player is read from StreamingSdk on each call, so a test fails at once through the !! if
     * no player exists yet.
     */
    private fun player() = StreamingSdk.getExoPlayer()!!

    private fun playRow(main: MainActivity, position: Int): VideoPlayerFragment {
        val list = main.findViewById<RecyclerView>(ResourceIds.homeRecyclerView)
        // The click below needs its row bound, so this waits until the home adapter reports six
        // items.
        waitFor("the programs on now") { (list.adapter?.itemCount ?: 0) == 6 }
        // A short idle lets the RecyclerView lay out the new items; without it
        // findViewHolderForAdapterPosition can return null and the !! throws.
        idle(100)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitFor("the player to be READY") { player().playbackState == Player.STATE_READY && player().isPlaying }
        // The player fragment is nested, so it is found in the home fragment's child fragment
        // manager and not in the activity's.
        return main.supportFragmentManager.findFragmentByTag(MainActivity.FRAGMENT_TAG_HOME)!!
            .childFragmentManager.findFragmentByTag("FRAGMENT_TAG_PLAYER") as VideoPlayerFragment
    }

    private fun swipeLeft(view: View) {
        // All four events share one down time t, and each event time is 10 ms later than the one
        // before. The gesture goes down at x=400, moves to 300 and then 150, and lifts at 50, all
        // at y=100, so it travels 350 px leftward in 30 ms.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 50f)
            .forEachIndexed { i, (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, x, 100f, 0)) }
    }

    @Test
    fun theOverlayShowsTheProgramAndItsButtonsControlThePlayer() {
        val main = startLoggedIn()
        val fragment = playRow(main, 1)
        val program = ServiceLocator.getInstance().programs.value!![102L]!!
        val view = fragment.requireView()
        assertEquals(program.title, view.findViewById<TextView>(R.id.mMenuProgramTitle).text)
        assertTrue(view.findViewById<TextView>(R.id.mMenuProgramInfo).text.contains("Harbor Drama"))
        // The rating bar must show the first entry of the program's qualityRating array, with its
        // rating field read as a float.
        assertEquals(program.qualityRating!![0].asJsonObject["rating"].asFloat, view.findViewById<AppCompatRatingBar>(R.id.mMenuRatingBar).rating)

        // The menu fades out by itself; a tap on the player shows it again.
        idle(7000)
        // The fade leaves the menu INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.mPlayerMenu).visibility)
        view.findViewById<View>(R.id.mPlayerView).performClick()
        waitFor("the menu", 5000) { view.findViewById<View>(R.id.mPlayerMenu).visibility == View.VISIBLE }

        view.findViewById<View>(R.id.mPlayPauseBtn).performClick()
        idle(100)
        // The 100 ms idle lets the pause from the click reach the player before isPlaying is read.
        assertFalse(player().isPlaying)
        view.findViewById<View>(R.id.mPlayPauseBtn).performClick()
        waitFor("playing again") { player().isPlaying }

        // Captions are compared with their value before the click, so the test works whichever
        // state the preferences start in.
        val captions = AppPreferences.isCcOn()
        view.findViewById<View>(R.id.mSubtitlesBtn).performClick()
        assertEquals(!captions, AppPreferences.isCcOn())

        view.findViewById<View>(R.id.mResizeBtn).performClick()
        // One click on resize selects zoom, and both the PlayerView and the stored preference must
        // agree on it.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.findViewById<PlayerView>(R.id.mPlayerView).resizeMode)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AppPreferences.getResizeMode())

        // A swipe to the left moves forward, to the channel above.
        swipeLeft(view.findViewById(R.id.mPlayerView))
        waitFor("the previous channel") { ServiceLocator.getInstance().selectedChannel.value?.id == 101L }
        // A changed selection alone does not pass; the server must also record a play start for
        // channel 101.
        waitFor("its play start") { server.playStarts().any { it.channelId == 101L } }
    }

    @Test
    fun aPlayerErrorShowsTheErrorViewAndExitReleasesLockedControls() {
        val main = startLoggedIn()
        val fragment = playRow(main, 0)
        val view = fragment.requireView()
        // The manifest path sits under /streams/none on the test server, and the test expects
        // playback of it to fail and show the error view.
        StreamingSdk.playChannel(VmxChannel().apply { id = 101; videoSrc = server.baseUrl() + "/streams/none/manifest.mpd" })
        waitFor("the error view") { view.findViewById<View>(R.id.mErrorView).visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.accessories), view.findViewById<TextView>(R.id.mErrorMessage).text)

        // The controls are locked before exit, so this checks that exit still stops playback while
        // they are locked.
        fragment.lockControls()
        view.findViewById<View>(R.id.mMenuExitBtn).performClick()
        idle(100)
        assertEquals(Player.STATE_IDLE, player().playbackState)
        // After exit StreamingSdk holds no last stream, so there is nothing left to resume.
        assertFalse(StreamingSdk.hasLastStream())
    }
}
