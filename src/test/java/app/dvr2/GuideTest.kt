package app.dvr2

import android.app.Dialog
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.guide.GuideProgramAdapter
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.VmxProgramEvent
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import testing.AppTest

class GuideTest : AppTest() {
    private lateinit var main: MainActivity
    private val guide get() = main.supportFragmentManager.findFragmentByTag(MainActivity.FRAGMENT_TAG_GUIDE) as GuideFragment

    private fun openGuide() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val t0 = System.currentTimeMillis()
        main = startLoggedIn()
        println("T login " + (System.currentTimeMillis() - t0))
        main.selectNavigationItem(R.id.navigation_guide)
        println("T select " + (System.currentTimeMillis() - t0))
        waitFor("the guide") { main.findViewById<View>(R.id.pb_channels)?.visibility == View.GONE }
    }

    private fun row(channel: Int): RecyclerView {
        val timeline = main.findViewById<RecyclerView>(R.id.recyclerTimeline)
        return timeline.findViewHolderForAdapterPosition(channel)!!.itemView.findViewById(R.id.mGuideChild)
    }

    /** Swipes the grid so that the time is at its left edge. */
    private fun scrollTo(time: Long) {
        val header = main.findViewById<RecyclerView>(R.id.recyclerToolbar)
        val first = header.getChildAt(0)
        val left = (header.adapter as app.guide.GuideTimeAdapter).getStartTime(header.getChildAdapterPosition(first)) - (first.left / app.lantevan.GuideUtils.minutesToPx(1)) * 60000L
        header.scrollBy(app.lantevan.GuideUtils.minutesToPx(((time - left) / 60000).toInt()), 0)
        idle(100)
    }

    private fun events(channel: Int) = (row(channel).adapter as GuideProgramAdapter).getData()

    /** Taps the visible cell of the channel's row whose program matches. */
    private fun tap(channel: Int, which: (VmxProgramEvent) -> Boolean): Dialog {
        val row = row(channel)
        val adapter = row.adapter as GuideProgramAdapter
        val holder = (0 until row.childCount).map { row.getChildViewHolder(row.getChildAt(it)) }
            .first { which(adapter.getData()[it.adapterPosition]) }
        holder.itemView.performClick()
        idle(300)
        return guide.dialog!!
    }

    private fun dump(d: Dialog) {
        fun t(id: Int) = d.findViewById<TextView>(id)
        println("SHEET " + listOf(R.id.title_label, R.id.episode_label, R.id.sub_label, R.id.tv_start, R.id.tv_end, R.id.description_label).map { t(it).text })
        println("  rating=" + d.findViewById<androidx.appcompat.widget.AppCompatRatingBar>(R.id.sb_rating).rating +
            " lookback=" + d.findViewById<Button>(R.id.mDialogLookBackButton).let { it.visibility.toString() + "/" + it.isClickable } +
            " record=" + d.findViewById<Button>(R.id.mDialogRecordButton).let { it.visibility.toString() + "/" + it.text } +
            " series=" + d.findViewById<Button>(R.id.mDialogRecordSeries).visibility)
    }

    @Test
    fun explore() {
        val t0 = System.currentTimeMillis()
        openGuide()
        println("T open " + (System.currentTimeMillis() - t0))
        val now = System.currentTimeMillis()
        // future on 103: record
        val next = events(2).first { it.startTime > now }
        scrollTo(next.startTime)
        var d = tap(2) { it === next }
        idle(1000)
        dump(d)
        d.findViewById<Button>(R.id.mDialogRecordButton).performClick()
        waitFor("recording") { server.recordings(USER).size > 5 }
        idle(500)
        println("recs " + server.recordings(USER))
        println("T rec " + (System.currentTimeMillis() - t0))
        // series on 102
        val series = events(1).first { it.startTime > now && it.type == "Series" }
        scrollTo(series.startTime)
        d = tap(1) { it === series }
        idle(1000)
        dump(d)
        d.findViewById<Button>(R.id.mDialogRecordSeries).performClick()
        idle(2000)
        println("recs " + server.recordings(USER).size + " dialog " + ShadowAlertDialog.getLatestAlertDialog())
        // a past program on 101
        val past = events(0).last { it.endTime < now - 3600000 }
        scrollTo(past.startTime)
        d = tap(0) { it === past }
        idle(1500)
        dump(d)
        d.findViewById<Button>(R.id.mDialogLookBackButton).performClick()
        idle(3000)
        println("plays " + server.playStarts())
        println("T end " + (System.currentTimeMillis() - t0))
    }
}
