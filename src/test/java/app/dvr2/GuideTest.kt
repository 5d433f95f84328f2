/*
 * The helpers find the GuideFragment by tag, and each channel as a nested RecyclerView inside the
 * timeline list. Scrolling is done through the time header that moves with those rows. tap scrolls
 * the grid to a program, clicks its cell and waits until ProgramViewModel's details change to that
 * program; the sheet dialog is then checked. Server-side effects are read back from the server's
 * play starts and recordings.
 */
package app.dvr2

import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.data.AppPreferences
import app.database.AppDatabase
import app.dvr.ProgramViewModel
import app.guide.GuideProgramAdapter
import app.guide.GuideTimeAdapter
import app.lantevan.GuideUtils
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.job.DailyWorker
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.converter.GuideDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import guide.GuideUpdater
import org.robolectric.shadows.ShadowAlertDialog
import testing.AppTest
import java.util.concurrent.TimeUnit

/** The guide tab against the backend stand-in, driven as a user does. */
class GuideTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * A getter, so each access finds the fragment currently under the guide tag.
     */
    private val guide get() = main.supportFragmentManager.findFragmentByTag(MainActivity.FRAGMENT_TAG_GUIDE) as GuideFragment
    private val header get() = main.findViewById<RecyclerView>(R.id.recyclerToolbar)
    private val timeLabel get() = main.findViewById<TextView>(R.id.tv_time)

    private fun openGuide() {
        main = startLoggedIn()
        // The app's DailyWorker runs once per install (the first test); each test fills its new database.
        GuideUpdater.update()
        main.findViewById<View>(R.id.navigation_guide).performClick()
        // The ?. tolerates the progress view not existing yet; the idle afterwards lets the grid
        // lay out.
        waitFor("the guide") { main.findViewById<View>(R.id.pb_channels)?.visibility == View.GONE }
        idle(300)
    }

    /**
     * channel is the timeline's adapter position; mGuideChild is that channel's row of program
     * cells.
     */
    private fun row(channel: Int): RecyclerView = main.findViewById<RecyclerView>(R.id.recyclerTimeline)
        .findViewHolderForAdapterPosition(channel)!!.itemView.findViewById(R.id.mGuideChild)

    /**
     * The row adapter's events, indexed by each child's adapter position.
     */
    private fun events(channel: Int) = (row(channel).adapter as GuideProgramAdapter).getData()

    private fun cell(channel: Int, event: VmxProgramEvent): View {
        val row = row(channel)
        // === matches the exact event object. first throws if the cell isn't laid out, which is
        // why tap scrolls to the program first.
        return (0 until row.childCount).map { row.getChildAt(it) }.first { events(channel)[row.getChildAdapterPosition(it)] === event }
    }

    /** Swipes the time header so that the time comes to the grid's left edge. */
    private fun swipeTo(time: Long) {
        val first = header.getChildAt(0)
        // The time at the grid's left edge: the first header item's start, less how far that item
        // has slid off screen. first.left is then at or below 0, and the pixel offset is turned
        // into whole minutes and then ms. For example, an item starting at 10:00 with left = -3
        // minutes' width gives 10:03.
        val left = (header.adapter as GuideTimeAdapter).getStartTime(header.getChildAdapterPosition(first)) - first.left / GuideUtils.minutesToPx(1) * 60000L
        // Scrolls by the minutes from that edge to the target, in pixels; an earlier target gives
        // a negative scroll.
        header.scrollBy(GuideUtils.minutesToPx(((time - left) / 60000).toInt()), 0)
        idle(100)
    }

    /** Taps the program's cell; the sheet's buttons act on the details it loads. */
    private fun tap(channel: Int, event: VmxProgramEvent): Dialog {
        swipeTo(event.startTime)
        val details = ViewModelProvider(guide)[ProgramViewModel::class.java].details
        // The value before the click is kept, so a details object left from an earlier tap can't
        // satisfy the wait.
        val loaded = details.value
        cell(channel, event).performClick()
        waitFor("the details") { details.value.let { it !== loaded && it?.startTime == event.originalStartTime } }
        // The fragment's dialog is the sheet for the tapped program.
        return guide.dialog!!
    }

    private fun text(d: Dialog, id: Int) = d.findViewById<TextView>(id).text.toString()

    /** The sheet's "Ended 1 days 2 hours 5 minutes ago" texts: within a minute of the time between now and the program. */
    private fun assertDuration(d: Dialog, format: Int, millis: Long) {
        val text = text(d, R.id.tv_end)
        // Sums every "N unit" in the text as minutes, e.g. "1 days 2 hours 5 minutes" gives 1440 +
        // 120 + 5 = 1565.
        val minutes = Regex("(\\d+) (days|hours|minutes)").findAll(text)
            .sumOf { it.groupValues[1].toLong() * mapOf("days" to 1440L, "hours" to 60L, "minutes" to 1L)[it.groupValues[2]]!! }
        // Formatting the resource with "|" and splitting on it yields the text before and after
        // the placeholder, so one check serves the past, present and future formats.
        val (before, after) = main.getString(format, "|").split("|")
        // A one-minute tolerance absorbs the clock moving between rendering and the check; the
        // shown text is the failure message.
        assertTrue(text, Math.abs(minutes - millis / 60000) <= 1 && text.startsWith(before) && text.endsWith(after))
    }

    /** Waits for the error dialog with the message and closes it with OK. */
    private fun closeError(id: Int) {
        waitFor(main.getString(id)) {
            // takeIf skips a dialog that is no longer showing, and == true turns a missing dialog
            // into false.
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message.toString() == main.getString(id) } == true
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(100)
    }

    @Test
    fun gridShowsChannelsByTimeAndScrollsTogether() {
        val before = System.currentTimeMillis()
        openGuide()
        // Six channels in the timeline.
        assertEquals(6, main.findViewById<RecyclerView>(R.id.recyclerTimeline).adapter!!.itemCount)
        // Both the minute before opening and the current one are accepted, in case the minute
        // turns meanwhile.
        assertTrue(timeLabel.text in setOf(guide.formatTime(before), guide.formatTime(System.currentTimeMillis())))
        val live = header.getChildAt(0)
        assertEquals(main.getString(R.string.live), live.findViewById<TextView>(R.id.mTimeTV).text)
        // The live header item's progress bar, converted from pixels to minutes.
        val progress = live.findViewById<View>(R.id.mProgressBar).layoutParams.width / GuideUtils.minutesToPx(1)
        // before % 1800000 is the ms since the last 30-minute boundary of epoch time. The bar must
        // lie between that figure taken before opening and now, e.g. 12 at 10:12.
        assertTrue(progress in TimeUnit.MILLISECONDS.toMinutes(before % 1800000)..TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() % 1800000))
        val cells = (0 until 6).map { row(it).getChildAt(0) }
        cells.forEachIndexed { i, cell ->
            val event = events(i)[row(i).getChildAdapterPosition(cell)]
            // Each first cell is its program's duration in pixels, less two dp.
            assertEquals(GuideUtils.minutesToPx(((event.endTime - event.startTime) / 60000).toInt()) - 2 * GuideUtils.dpToPxInt(1), cell.width)
        }
        val views = cells + live
        val lefts = views.map { it.left }
        // Scrolling the header moves every cell and the header item by 40 px; scrolling one
        // channel row back restores them all. So either view drives the rest.
        header.scrollBy(40, 0)
        assertEquals(lefts.map { it - 40 }, views.map { it.left })
        row(3).scrollBy(-40, 0)
        assertEquals(lefts, views.map { it.left })
    }

    @Test
    fun dailyWorkerFillsTheGuideDaysAndTodayIsInView() {
        main = startLoggedIn()
        // Login leaves the unique work "DailyWorker" enqueued and tagged with the worker's class
        // name.
        assertTrue(WorkManager.getInstance(main).getWorkInfosForUniqueWork("DailyWorker").get().single().tags.contains(DailyWorker::class.java.name))
        // It runs once per install, so a run is asked for here as it is on its next day.
        val run = OneTimeWorkRequest.from(DailyWorker::class.java)
        WorkManager.getInstance(main).enqueue(run)
        waitFor("the worker") { WorkManager.getInstance(main).getWorkInfoById(run.id).get()?.state == WorkInfo.State.SUCCEEDED }
        var days: ArrayList<GuideDay>? = null
        // The assertion right after reads days, so the observer must receive a value as soon as it
        // is added.
        AppDatabase.getInstance(main).getGuideDays().observe(main) { days = it }
        // Seven guide days with today at index 2: two days back and four ahead.
        assertEquals(listOf(false, false, true, false, false, false, false), days!!.map { it.isToday })
        for (day in days!!) {
            // Each day holds six channels. Every channel's events lie within that day, and each
            // event starts where the previous one ends.
            assertEquals(6, day.data.size)
            day.data.values.forEach { events ->
                assertTrue(events.all { it.startTime >= day.dayStart && it.endTime <= day.dayStart + TimeUnit.DAYS.toMillis(1) })
                assertTrue(events.zipWithNext().all { (a, b) -> a.endTime == b.startTime })
            }
        }
        main.findViewById<View>(R.id.navigation_guide).performClick()
        waitFor("the guide") { main.findViewById<View>(R.id.pb_channels)?.visibility == View.GONE }
        idle(300)
        val now = System.currentTimeMillis()
        for (i in 0 until 6) {
            // The first laid-out cell of each channel row must be the program on now.
            val onNow = events(i)[row(i).getChildAdapterPosition(row(i).getChildAt(0))]
            assertTrue(onNow.startTime <= now && now < onNow.endTime)
        }
    }

    @Test
    fun datePickerJumpsToTheDayAndTheMinuteTickBringsBackNow() {
        openGuide()
        // Each call taps the time label to reopen the date picker and returns the day button at
        // position i.
        val day = { i: Int ->
            timeLabel.performClick()
            idle(300)
            guide.dialog!!.findViewById<RecyclerView>(R.id.rv_dates).findViewHolderForAdapterPosition(i)!!.itemView as Button
        }
        assertEquals(main.getString(R.string.today), day(2).text)
        // The picker opened only to read the label is dismissed, so day(3) opens a fresh one.
        guide.dismissDialog()
        day(3).performClick()
        idle(300)
        // Index 3 starts three days after the window start; with today at index 2, that is
        // tomorrow's start.
        val tomorrow = GuideUtils.getWindowStart() + TimeUnit.DAYS.toMillis(3)
        assertEquals(null, guide.dialog)
        assertEquals(guide.formatTime(tomorrow), timeLabel.text)
        assertEquals(GuideUtils.formatTimestamp(tomorrow), header.getChildAt(0).findViewById<TextView>(R.id.mTimeTV).text)
        // The dialog is gone, and the label, the first header item and channel 0's first program
        // all show tomorrow's start.
        assertEquals(tomorrow, events(0)[row(0).getChildAdapterPosition(row(0).getChildAt(0))].startTime)
        val tick = System.currentTimeMillis()
        // After the tick only the label is checked, and it is back at the current time.
        guide.scrollSync!!.updateCurrentTime()
        idle(100)
        assertTrue(timeLabel.text in setOf(guide.formatTime(tick), guide.formatTime(System.currentTimeMillis())))
        day(2).performClick()
        idle(300)
        // Picking today brings back the Live header item.
        assertEquals(main.getString(R.string.live), header.getChildAt(0).findViewById<TextView>(R.id.mTimeTV).text)
    }

    @Test
    fun sheetOfTheProgramOnNowTunesItsChannel() {
        openGuide()
        val now = System.currentTimeMillis()
        // The first event of channel 4 that hasn't ended is the one playing now.
        val program = events(4).first { it.endTime > now }
        val sheet = tap(4, program)
        assertEquals(program.title, text(sheet, R.id.title_label))
        assertEquals(program.episodeTitle ?: "", text(sheet, R.id.episode_label))
        assertEquals(program.longDescription, text(sheet, R.id.description_label))
        // The sub label starts with type, genre and duration in minutes, joined by " · ".
        assertTrue(text(sheet, R.id.sub_label).startsWith("${program.type} · ${program.broadcastGenre} · ${(program.endTime - program.startTime) / 60000} min"))
        assertTrue(sheet.findViewById<AppCompatRatingBar>(R.id.sb_rating).rating > 0)
        assertEquals(main.getString(R.string.guide_dialog_present_start_time, GuideUtils.formatTimestamp(program.startTime)), text(sheet, R.id.tv_start))
        // The present format measures from the program's start to now.
        assertDuration(sheet, R.string.guide_dialog_present_end_time, System.currentTimeMillis() - program.startTime)
        sheet.findViewById<Button>(R.id.btn_tune).performClick()
        // Tuning logs a live play start for channel 105 and switches to the home tab.
        waitFor("the channel to play") { server.playStarts().any { it.channelId == 105L && it.kind == "live" } }
        assertEquals(R.id.navigation_home, main.findViewById<BottomNavigationView>(R.id.mNavigationView).selectedItemId)
    }

    @Test
    fun pastProgramWatchesItsLookBackInALockedPlayer() {
        openGuide()
        // The latest look-back program of channel 0 that ended more than 26 hours ago.
        val program = events(0).last { it.hasLookback && it.endTime < System.currentTimeMillis() - TimeUnit.HOURS.toMillis(26) }
        val sheet = tap(0, program)
        assertEquals(main.getString(R.string.guide_dialog_past_start_time, GuideUtils.formatTimestamp(program.startTime)), text(sheet, R.id.tv_start))
        // The past format measures from the program's end to now.
        assertDuration(sheet, R.string.guide_dialog_past_end_time, System.currentTimeMillis() - program.endTime)
        val watch = sheet.findViewById<Button>(R.id.mDialogLookBackButton)
        // The button is clickable only once the look-back URL has loaded.
        waitFor("the look-back URL") { watch.isClickable }
        watch.performClick()
        // The server's play-start request carries the program's start time.
        waitFor("the look-back to play") { server.playStarts().any { it.kind == "lookback" && it.request.contains("${program.startTime}") } }
        idle(500)
        // The guide's live button is hidden while the look-back plays.
        assertEquals(View.GONE, guide.requireView().findViewById<View>(R.id.mMenuLiveBtn).visibility)
    }

    @Test
    fun futureProgramIsRecordedThenCancelledAfterConfirmation() {
        openGuide()
        // A future program on channel 4 lasting at most 1,800,000 ms (30 minutes).
        val program = events(4).first { it.startTime > System.currentTimeMillis() && it.endTime - it.startTime <= 1800000 }
        var sheet = tap(4, program)
        assertEquals(main.getString(R.string.guide_dialog_future_start_time, GuideUtils.formatTimestamp(program.startTime)), text(sheet, R.id.tv_start))
        // The future format measures from now to the start.
        assertDuration(sheet, R.string.guide_dialog_future_end_time, program.startTime - System.currentTimeMillis())
        sheet.findViewById<Button>(R.id.mDialogRecordButton).performClick()
        val mark = cell(4, program).findViewById<ImageView>(R.id.mGuidePlaybackBtn)
        // Scheduling shows the cell's mark with the record icon, and the server holds a scheduled
        // recording of the program.
        waitFor("the DVR mark") { mark.visibility == View.VISIBLE }
        assertTrue(server.recordings(USER).any { it.programId == program.programId && it.state == "scheduled" })
        assertEquals(R.drawable.ic_record, shadowOf(mark.drawable).createdFromResId)
        // A second tap loads fresh details, so the same button now cancels. Cancelling needs the
        // alert's confirmation.
        sheet = tap(4, program)
        val cancel = sheet.findViewById<Button>(R.id.mDialogRecordButton)
        assertEquals(main.getString(R.string.cancel_recording), cancel.text)
        cancel.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the mark to go") { mark.visibility == View.INVISIBLE }
        // The mark turns INVISIBLE and the server drops the recording.
        assertTrue(server.recordings(USER).none { it.programId == program.programId })
    }

    @Test
    fun seriesRecordsItsSeasonAndARecordedProgramOnNowOpensInDvr() {
        openGuide()
        // A future episode on channel 1 whose type equals the series string.
        val episode = events(1).first { it.startTime > System.currentTimeMillis() && it.type == main.getString(R.string.series) }
        val recorded = server.recordings(USER).size
        tap(1, episode).findViewById<Button>(R.id.mDialogRecordSeries).performClick()
        // Recording the series adds to the account's recordings on the server.
        waitFor("the season") { server.recordings(USER).size > recorded }
        val onNow = events(0).first { it.endTime > System.currentTimeMillis() }
        tap(0, onNow).findViewById<Button>(R.id.mDialogRecordButton).performClick()
        waitFor("the DVR mark") { cell(0, onNow).findViewById<View>(R.id.mGuidePlaybackBtn).visibility == View.VISIBLE }
        // Recording a program already on air is stored in the "recording" state.
        assertTrue(server.recordings(USER).any { it.programId == onNow.programId && it.state == "recording" })
        val view = tap(0, onNow).findViewById<Button>(R.id.mDialogRecordButton)
        // Once it is recorded, the same button reads View in DVR and opens the recordings tab.
        assertEquals("View in DVR", view.text)
        view.performClick()
        idle(300)
        assertEquals(R.id.navigation_recordings, main.findViewById<BottomNavigationView>(R.id.mNavigationView).selectedItemId)
    }

    @Test
    fun refusalsShowTheirErrorMessages() {
        openGuide()
        // Recording a program flagged recordingProhibited brings up the error dialog with the
        // program_already_scheduled text.
        val prohibited = events(2).first { it.recordingProhibited && it.endTime > System.currentTimeMillis() }
        tap(2, prohibited).findViewById<Button>(R.id.mDialogRecordButton).performClick()
        closeError(R.string.program_already_scheduled)
        // Ben's DVR holds 45 minutes.
        AppPreferences.setCredentials("ben@example.com", "tv5678")
        // After the credentials change, a future recordable program on channel 2 is refused with
        // the storage-exceeded text.
        val long = events(2).first { !it.recordingProhibited && it.startTime > System.currentTimeMillis() }
        tap(2, long).findViewById<Button>(R.id.mDialogRecordButton).performClick()
        closeError(R.string.error_storage_space_exceeded)
    }
}
