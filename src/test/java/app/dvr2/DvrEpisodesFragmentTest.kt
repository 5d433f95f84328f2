/*
 * Drives the recordings tab of a logged-in MainActivity against the backend server, as a user
 * would. The tests read texts out of RecyclerView rows, tap rows to open the latest dialog (a
 * program sheet or a category sheet) and confirm alert dialogs. callServer changes the same
 * account's recordings behind the app's back, so the tests check how the list follows the server.
 * Every test changes the server's recordings, so the @After hook restarts the server before the
 * next test. Expected titles, states and usage percentages all come from that fresh server.
 */
package app.dvr2

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.BoxStoreHolder
import app.guide.DvrAdapter
import app.resources.ResourceIds
import backend.BackendServer
import com.google.android.exoplayer2.Player
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.player.StreamingSdk
import guide.GuideUpdater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import testing.AppTest
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

class DvrEpisodesFragmentTest : AppTest() {
    /** The tests delete recordings: the next test's app gets a stand-in seeded afresh. */
    @After
    fun seedAgain() {
        server.stop()
        server = BackendServer.start()
        // The restarted server's base URL is written back to backend.url, so the next test's app
        // reaches it rather than the stopped one.
        System.setProperty("backend.url", server.baseUrl())
    }

    /**
     * Set by openRecordings, and read by every view lookup in the helpers below.
     */
    private lateinit var main: MainActivity

    private fun openRecordings() {
        main = startLoggedIn()
        main.findViewById<View>(R.id.navigation_recordings).performClick()
        // The tab's list fills asynchronously, so the wait goes through rows(), which needs at
        // least one bound row.
        waitFor("the recordings") { rows(R.id.list).isNotEmpty() }
    }

    /** The texts of one view in each row of a list, as shown. */
    private fun rows(listId: Int, id: Int = R.id.mItemName, root: View = main.window.decorView): List<String> {
        // Lets pending layout settle first. findViewHolderForAdapterPosition returns null for a
        // position that isn't laid out, and the !! below would then throw. Because of this, the
        // helper only works while every item of the list fits on screen.
        idle(100)
        val list = root.findViewById<RecyclerView>(listId)
        // Gives one string per adapter position, in adapter order. For example, with three items
        // it gives the three titles checked in listShowsOneItemPerTitleAndTheStorageUsed.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id).text.toString() }
    }

    /**
     * Clicks the item view at an adapter position. root lets the search run in a dialog's window
     * instead of the activity's.
     */
    private fun tapRow(listId: Int, row: Int, root: View = main.window.decorView) =
        idle(100).let { root.findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(row)!!.itemView.performClick() }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * The decor view of the most recently shown dialog. Tests call it right after a tap, so it is
     * the sheet that tap opened.
     */
    private fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog: the
     * confirmation shown after a delete or cancel button.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * Opens the category sheet from the given button and asserts the offered names in order. It
     * then taps the named one at its index, e.g. "Recorded" is row 1 of the six-entry list.
     */
    private fun chooseCategory(button: Int, expected: List<String>, category: String) {
        main.findViewById<View>(button).performClick()
        assertEquals(expected, rows(R.id.categories_recycler_view, R.id.mCategoryButton, sheet()))
        tapRow(R.id.categories_recycler_view, expected.indexOf(category), sheet())
    }

    /**
     * Succeeds once ExoPlayer is READY at or past from, on a media item whose URI holds
     * /dvr/<id>/. A start (from 0) and a resume (from the saved progress) can be told apart this
     * way.
     */
    private fun waitForRecordingPlayed(id: String, from: Long) = waitFor("the recording to play") {
        val player = StreamingSdk.getExoPlayer()
        player?.playbackState == Player.STATE_READY && player.currentPosition >= from &&
                player.currentMediaItem?.localConfiguration?.uri.toString().contains("/dvr/$id/")
    }

    /** A call of the user's from elsewhere (another device). */
    private fun callServer(method: String, path: String) = (URL(server.baseUrl() + "/live/" + path).openConnection() as HttpURLConnection).run {
        // The URL is the server base, then /live/, then path, e.g. "dvr/series/harbor-lights/2".
        requestMethod = method
        // Basic credentials are Base64 of "USER:PASSWORD", so the change lands on the account that
        // server.recordings(USER) reads.
        setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$USER:$PASSWORD".toByteArray()))
        // Reading responseCode sends the request; only the HTTP status is returned, e.g. 200.
        responseCode
    }

    @Test
    fun listShowsOneItemPerTitleAndTheStorageUsed() {
        openRecordings()
        assertEquals(listOf("Evening Report", "Harbor Lights", "The Long Road"), rows(R.id.list))
        assertEquals(listOf("Scheduled to record", "Recorded", "Recorded"), rows(R.id.list, R.id.mItemState))
        assertEquals("Movie · Drama", rows(R.id.list, R.id.mItemMetadata)[2])
        assertEquals("120 mins", rows(R.id.list, R.id.mItemDuration)[2])
        assertEquals("Two brothers drive across the country.", rows(R.id.list, R.id.mItemDescription)[2])
        // The storage label and the ProgressBar both show the same figure, 55.
        assertEquals("55% used", text(R.id.dvr_percent))
        assertEquals(55, main.findViewById<ProgressBar>(R.id.dvr_current_usage).progress)
        val row = main.findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(2)!!.itemView
        // Poster and logo load asynchronously, so they are awaited rather than asserted at once.
        waitFor("the poster and the channel logo") {
            row.findViewById<ImageView>(R.id.mItemImage).drawable != null && row.findViewById<ImageView>(R.id.mChannelLogo).drawable != null
        }
        // A click on a row with no place in the list (one being refreshed or removed) opens nothing.
        val list = main.findViewById<RecyclerView>(R.id.list)
        (list.adapter as DvrAdapter).onCreateViewHolder(list, 0).itemView.performClick()
        // Holds only because no dialog was shown earlier in this test.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aTitleBothRecordedAndScheduledIsOneScheduledItem() {
        // Scheduling season 2 before the tab opens makes Harbor Lights both recorded and
        // scheduled. The list still shows one row for it, in the scheduled state.
        assertEquals(200, callServer("POST", "dvr/series/harbor-lights/2"))
        openRecordings()
        assertEquals(listOf("Evening Report", "Harbor Lights", "The Long Road"), rows(R.id.list))
        assertEquals(listOf("Scheduled to record", "Scheduled to record", "Recorded"), rows(R.id.list, R.id.mItemState))
        chooseCategory(R.id.action_categories, listOf("All", "Recorded", "Scheduled", "News", "Movie", "Series"), "Recorded")
        // Under Recorded, the title that also has a scheduled part is left out.
        assertEquals(listOf("The Long Road"), rows(R.id.list))
    }

    @Test
    fun categoriesFilterTheListAndTheFilterStaysAfterARefresh() {
        openRecordings()
        // The sheet offers All, the two states, and one entry per program type in the list.
        val categories = listOf("All", "Recorded", "Scheduled", "News", "Movie", "Series")
        chooseCategory(R.id.action_categories, categories, "Movie")
        assertEquals(listOf("The Long Road"), rows(R.id.list))
        chooseCategory(R.id.action_categories, categories, "Recorded")
        // Recorded keeps both recorded titles; Scheduled below keeps only the scheduled one.
        assertEquals(listOf("Harbor Lights", "The Long Road"), rows(R.id.list))
        chooseCategory(R.id.action_categories, categories, "Scheduled")
        assertEquals(listOf("Evening Report"), rows(R.id.list))

        // A scheduled recording offers only to cancel it.
        tapRow(R.id.list, 0)
        // Start and Resume are hidden, and the delete button carries the cancel label.
        assertEquals(View.GONE, sheet().findViewById<View>(R.id.mPlaybackStartBtn).visibility)
        assertEquals(View.GONE, sheet().findViewById<View>(R.id.mPlaybackResumeBtn).visibility)
        sheet().findViewById<Button>(R.id.mPlaybackDeleteBtn).apply { assertEquals("Cancel recording", text) }.performClick()
        confirm()
        // The first wait proves the server dropped the scheduled recording. The second proves the
        // list reloaded: usage falls from 55% to 50%.
        waitFor("the cancel on the server") { server.recordings(USER).none { it.state() == "scheduled" } }
        waitFor("the list to refresh") { text(R.id.dvr_percent) == "50% used" }
        assertEquals(listOf<String>(), rows(R.id.list))
        // The label still reads Scheduled over an empty list, so the filter survived the reload.
        assertEquals("Scheduled", text(R.id.selected_category))
        // The cancelled item's type goes with it.
        chooseCategory(R.id.action_categories, listOf("All", "Recorded", "Scheduled", "Movie", "Series"), "All")
        // The offered list now has five entries without News, and All shows the two recorded
        // titles.
        assertEquals(listOf("Harbor Lights", "The Long Road"), rows(R.id.list))
    }

    @Test
    fun recordingSheetPlaysResumesAndDeletes() {
        openRecordings()
        // The server's record supplies the id and saved progress used to recognise which recording
        // plays.
        val recording = server.recordings(USER).first { it.title() == "The Long Road" }
        tapRow(R.id.list, 2)
        assertEquals("The Long Road", sheet().findViewById<TextView>(R.id.program_title).text.toString())
        sheet().findViewById<View>(R.id.mPlaybackStartBtn).performClick()
        waitForRecordingPlayed(recording.id(), 0)
        // Start must play from 0: a position below the saved progress shows it did not resume.
        assertTrue(StreamingSdk.getExoPlayer()!!.currentPosition < recording.progress())
        // The server logs a play start of kind "recording" for channel 103.
        assertTrue(server.playStarts().any { it.kind() == "recording" && it.channelId() == 103L })
        // The player lives as a child fragment of the DVR fragment, looked up by its tag.
        assertTrue(main.supportFragmentManager.findFragmentByTag(MainActivity.FRAGMENT_TAG_DVR)!!
            .childFragmentManager.findFragmentByTag("FRAGMENT_TAG_PLAYER")!!.isVisible)

        // Each action reopens the sheet on the same row.
        tapRow(R.id.list, 2)
        sheet().findViewById<View>(R.id.mPlaybackResumeBtn).performClick()
        // Resume must reach at least the saved progress.
        waitForRecordingPlayed(recording.id(), recording.progress())

        tapRow(R.id.list, 2)
        sheet().findViewById<View>(R.id.mPlaybackDeleteBtn).performClick()
        confirm()
        waitFor("the delete on the server") { server.recordings(USER).none { it.id() == recording.id() } }
        waitFor("the list to refresh") { rows(R.id.list) == listOf("Evening Report", "Harbor Lights") }
        // After the delete, usage falls from 55% to 35%.
        assertEquals("35% used", text(R.id.dvr_percent))
    }

    @Test
    fun deletingARecordingTheServerNoLongerHasKeepsItAndReportsTheServersError() {
        openRecordings()
        val id = server.recordings(USER).first { it.title() == "The Long Road" }.id()
        // The recording is deleted from the server first, so the app's own delete below fails.
        assertEquals(200, callServer("DELETE", "dvr/$id"))
        tapRow(R.id.list, 2)
        sheet().findViewById<View>(R.id.mPlaybackDeleteBtn).performClick()
        confirm()
        waitFor("the error") { StreamingSdk.getEventBus().errorEvents.value != null }
        // The server's text, "Unknown recording <id>", reaches the error bus, while the row and
        // the 55% usage stay as they were.
        assertEquals("Unknown recording $id", StreamingSdk.getEventBus().errorEvents.value!!.message)
        assertEquals(listOf("Evening Report", "Harbor Lights", "The Long Road"), rows(R.id.list))
        assertEquals("55% used", text(R.id.dvr_percent))
    }

    /**
     * Counts stored guide events titled Harbor Lights that carry hasDvr.
     */
    private fun guideMarks() = BoxStoreHolder.store.boxFor(VmxProgramEvent::class.java).getAll().count { it.title == "Harbor Lights" && it.hasDvr }

    @Test
    fun seriesScreenFiltersBySeasonPlaysAndGoesBackWhenItsLastEpisodeIsDeleted() {
        openRecordings()
        // Row 1 is the series, so a tap opens its episodes screen rather than a sheet.
        tapRow(R.id.list, 1)
        waitFor("the series screen") { MainActivity.isFragmentVisible(main, MainActivity.FRAGMENT_TAG_EPISODE) }
        assertEquals("Harbor Lights", text(R.id.mProgramTitleText))
        assertEquals(listOf("Low Tide", "Pilot", "Return to Port"), rows(R.id.mEpisodesRecycler, R.id.mEpisodeTitle))
        // The count reads shown/total; under the Season 2 filter below it becomes 1/3.
        assertEquals("3/3 Episodes", text(R.id.mEpisodeCountText))
        // Each turn sets Robolectric qualifiers and then delivers the configuration change by
        // hand: landscape first, then back to portrait.
        for (turn in listOf("+land", "+port")) {   // with no player showing, turning the phone rebuilds the screen
            RuntimeEnvironment.setQualifiers(turn)
            main.onConfigurationChanged(main.resources.configuration)
        }
        waitFor("the rebuilt screen") { text(R.id.mEpisodeCountText) == "3/3 Episodes" }
        chooseCategory(R.id.mCategoryBtn, listOf("All episodes", "Season 1", "Season 2"), "Season 2")
        assertEquals(listOf("Return to Port"), rows(R.id.mEpisodesRecycler, R.id.mEpisodeTitle))
        assertEquals("1/3 Episodes", text(R.id.mEpisodeCountText))

        // The recording with 600,000 ms saved progress must be row 0 under Season 2, or the resume
        // wait fails.
        val episode = server.recordings(USER).first { it.title() == "Harbor Lights" && it.progress() == 600_000L }
        tapRow(R.id.mEpisodesRecycler, 0)
        assertEquals("60 min", sheet().findViewById<TextView>(ResourceIds.mPlaybackDurationText).text.toString())
        sheet().findViewById<View>(R.id.mPlaybackResumeBtn).performClick()
        waitForRecordingPlayed(episode.id(), episode.progress())
        main.findViewById<View>(R.id.mBackBtn).performClick()   // closes the player
        // Lets the player's removal settle before the second back, which leaves the series screen.
        idle(200)
        main.findViewById<View>(R.id.mBackBtn).performClick()
        waitFor("the recordings") { MainActivity.isFragmentVisible(main, MainActivity.FRAGMENT_TAG_DVR) }

        GuideUpdater.update()   // the guide's events with their recorded marks; each delete clears its episode's own
        // Each of the three episodes starts with its own DVR mark in the guide.
        assertEquals(3, guideMarks())
        tapRow(R.id.list, 1)
        waitFor("the series screen") { MainActivity.isFragmentVisible(main, MainActivity.FRAGMENT_TAG_EPISODE) }
        chooseCategory(R.id.mCategoryBtn, listOf("All episodes", "Season 1", "Season 2"), "All episodes")
        // Deletes the top episode three times. left is the count expected afterwards: 2, 1, then
        // 0. After the last delete the series screen closes itself, so the wait also accepts it
        // being gone.
        for (left in 2 downTo 0) {
            tapRow(R.id.mEpisodesRecycler, 0)
            sheet().findViewById<View>(R.id.mPlaybackDeleteBtn).performClick()
            confirm()
            waitFor("the episode to go") {
                !MainActivity.isFragmentVisible(main, MainActivity.FRAGMENT_TAG_EPISODE) || text(R.id.mEpisodeCountText) == "$left/$left Episodes"
            }
        }
        waitFor("the recordings") { MainActivity.isFragmentVisible(main, MainActivity.FRAGMENT_TAG_DVR) }
        assertTrue(server.recordings(USER).none { it.title() == "Harbor Lights" })
        // Every mark is cleared and the title leaves both the server and the list.
        assertEquals(0, guideMarks())
        assertEquals(listOf("Evening Report", "The Long Road"), rows(R.id.list))
    }
}
