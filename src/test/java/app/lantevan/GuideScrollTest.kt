/*
 * Tests three things: GuideUtils' time window and pixel scale, ScrollSyncListener keeping a time
 * header and a program row aligned, and postDelayedOnMain handing a task to the main looper. The
 * window spans whole days, from two days before today's local midnight to five days after, and one
 * minute is 5 dp wide. The scroll test places two horizontal RecyclerViews in a plain activity and
 * registers both with one listener. It then drives them with scrollToTime and scrollBy, and after
 * each step reads the adapter position and left edge of the first laid-out child in each list.
 */
package app.lantevan

import android.app.Activity
import android.os.Looper
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guide.GuideProgramAdapter
import app.guide.GuideTimeAdapter
import app.guidebase.DayAdapter
import app.guidebase.ProgramAdapter
import com.obsatec.streaming.model.VmxProgramEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GuideScrollTest {
    private val minute = TimeUnit.MINUTES.toMillis(1)

    @Test
    fun windowIsWholeDaysAroundTodayAndPixelsFollowTheMinuteWidth() {
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(today - TimeUnit.DAYS.toMillis(2), GuideUtils.getWindowStart())
        assertEquals(today + TimeUnit.DAYS.toMillis(5), GuideUtils.getWindowEnd())
        assertEquals(7, GuideUtils.getWindowSize())
        // 5 dp a minute
        assertEquals(GuideUtils.dpToPxInt(450), GuideUtils.minutesToPx(90))
        // pxToMillis drops a partial minute: one pixel short of 4 minutes gives 3 minutes, while
        // exactly -3 minutes of pixels gives -3 minutes.
        assertEquals(3 * minute, GuideUtils.pxToMillis(GuideUtils.minutesToPx(4) - 1))
        assertEquals(-3 * minute, GuideUtils.pxToMillis(-GuideUtils.minutesToPx(3)))
    }

    @Test
    fun headerSlotSetsTheTimeOffsetAndScrollToTimeAlignsTheRows() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val start = GuideUtils.getWindowStart()
        val header = list(activity, GuideTimeAdapter(object : DayAdapter.DayListener {
            override fun onTimeTick(time: Long) {}
        }))
        val rowAdapter = GuideProgramAdapter(object : ProgramAdapter.ProgramClickListener {
            override fun onProgramSelected(program: VmxProgramEvent, holder: RecyclerView.ViewHolder) {}
        })
        // 90-minute programs over the window
        rowAdapter.updateDay((0 until 112).map { i ->
            VmxProgramEvent().apply {
                // Program i starts i*90 minutes into the window, so 112 programs cover 112*90 =
                // 10080 minutes, exactly the 7-day window.
                startTime = start + i * 90 * minute
                endTime = startTime + 90 * minute
                // The length field carries the pixel width of 90 minutes, matching the program's
                // duration.
                length = GuideUtils.minutesToPx(90)
            }
        })
        val row = list(activity, rowAdapter)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(row)
        })
        val sync = ScrollSyncListener()
        sync.addRecyclerView(header)
        sync.addRecyclerView(row)
        // Idling the main looper runs the pending layout, so both lists have children before any
        // scrolling.
        ShadowLooper.idleMainLooper()

        // 1 day 130 min: the header shows the slot of 1 day 120 min, which falls 30 min into the 18th program.
        val slot = start + TimeUnit.DAYS.toMillis(1) + 120 * minute
        // Asking for 10 minutes past the slot snaps the header to the slot's start. Slot 52 at 30
        // minutes per slot is 1560 minutes, which is one day plus 120 minutes, and 1560/90 = 17.33
        // puts the row 30 minutes into program 17.
        sync.scrollToTime(slot + 10 * minute)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(52, 0), first(header))
        // The row's first child is program 17, shifted left by the 30 minutes already past its
        // start and then moved back by one dp.
        assertEquals(listOf(17, -GuideUtils.minutesToPx(30) + GuideUtils.dpToPxInt(1)), first(row))
        // The offset is the start of the header slot, not the time that was asked for.
        assertEquals(slot, sync.getTimeOffset())

        // Scrolling the header by hand moves the row by the same 12 minutes, so the row is now
        // 30+12 = 42 minutes into program 17.
        header.scrollBy(GuideUtils.minutesToPx(12), 0)
        assertEquals(slot + 12 * minute, sync.getTimeOffset())
        assertEquals(listOf(17, -GuideUtils.minutesToPx(42) + GuideUtils.dpToPxInt(1)), first(row))

        // A time outside the header's slots scrolls nothing; the first slot gives its own start.
        sync.scrollToTime(start - minute)
        ShadowLooper.idleMainLooper()
        // A time one minute before the window leaves the previous offset unchanged.
        assertEquals(slot + 12 * minute, sync.getTimeOffset())
        sync.scrollToTime(start)
        ShadowLooper.idleMainLooper()
        // The window's start puts slot 0 flush at the left edge, and the offset equals start.
        assertEquals(listOf(0, 0), first(header))
        assertEquals(start, sync.getTimeOffset())
    }

    @Test
    fun aTaskPostedFromABackgroundThreadRunsOnTheMainThread() {
        val ran = mutableListOf<Looper?>()
        // The post is made from a new thread that is joined at once, yet the task must still wait
        // on the main looper for its 100 ms delay.
        thread { postDelayedOnMain({ ran += Looper.myLooper() }, 100) }.join()
        // Advancing the paused main looper by the delay runs the task, so the looper it records is
        // the main one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf(Looper.getMainLooper()), ran)
    }

    private fun list(activity: Activity, adapter: RecyclerView.Adapter<*>) = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        this.adapter = adapter
    }

    /**
     * Returns the adapter position and the left pixel of the first laid-out child.
     */
    private fun first(list: RecyclerView) = list.getChildAt(0).let { listOf(list.getChildAdapterPosition(it), it.left) }
}
