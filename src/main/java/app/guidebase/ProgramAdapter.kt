/*
 * Keeps a channel's events in a TreeMap keyed by start time, so days merged by updateDay stay
 * sorted. An event whose start time repeats replaces the older one. data is a list copy of those
 * values, and binding and time lookups read it.
 */
package app.guidebase

import adapters.GuideBaseAdapter
import androidx.recyclerview.widget.RecyclerView
import app.lantevan.GuideUtils
import com.obsatec.streaming.model.VmxProgramEvent
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * The program row of one channel: its events in time order, one day at a time.
 */
abstract class ProgramAdapter(private val listener: ProgramClickListener) : GuideBaseAdapter() {

    interface ProgramClickListener {
        fun onProgramSelected(program: VmxProgramEvent, holder: RecyclerView.ViewHolder)
    }

    private val events = TreeMap<Long, VmxProgramEvent>()
    private var data: List<VmxProgramEvent> = emptyList()

    fun getOnItemClickListener(): ProgramClickListener = listener

    fun getData(): List<VmxProgramEvent> = data

    fun getItemMargin(): Int = GuideUtils.dpToPxInt(1)

    fun isInProgress(start: Long, end: Long, now: Long): Boolean = now in start until end

    /** Puts one day's events in place of those with the same start times. */
    fun updateDay(dayEvents: List<VmxProgramEvent>) {
        // Events of other days stay; only an equal start time is overwritten.
        dayEvents.forEach { events[it.startTime] = it }
        data = ArrayList(events.values)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = data.size

    override fun getPositionForTime(time: Long): Pair<Int, Long> {
        val position = data.indexOfFirst { time >= it.startTime && time < it.endTime }
        // No event covers the time.
        if (position == -1) return -1 to 0L
        // Whole minutes only. A time 20 minutes into an event gives -minutesToPx(20), so scrolling
        // to that event with this offset shifts its start 20 minutes' width before the list's
        // start.
        val minutesIn = TimeUnit.MILLISECONDS.toMinutes(time - data[position].startTime).toInt()
        return position to -GuideUtils.minutesToPx(minutesIn).toLong()
    }

    override fun setCurrentTime(time: Long) {
        notifyDataSetChanged()
    }
}
