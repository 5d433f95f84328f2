/*
 * Builds the slot start times once, at construction, from the GuideUtils window. A 24-hour window
 * gives 48 slots at start, start + 30 min, and so on. Positions map to start times by index, and a
 * time maps back to the slot that holds it.
 */
package app.guidebase

import adapters.GuideBaseAdapter
import androidx.recyclerview.widget.RecyclerView
import app.lantevan.GuideUtils
import java.util.concurrent.TimeUnit

/**
 * The guide's time header: one slot of SLOT_MINUTES per item over the guide window.
 */
abstract class DayAdapter(private val dayListener: DayListener) : GuideBaseAdapter() {

    interface DayListener {
        /** Called each time the header moves to a new current time. */
        fun onTimeTick(time: Long)
    }

    /**
     * Long division drops a final partial slot; an end not after the start gives no slots.
     */
    private val data: List<Long> = GuideUtils.getWindowStart().let { start ->
        val count = (GuideUtils.getWindowEnd() - start) / SLOT_MILLIS
        (0 until count).map { start + it * SLOT_MILLIS }
    }

    fun getData(): List<Long> = data

    fun getStartTime(position: Int): Long = data[position]

    fun getItemWidth(): Int = GuideUtils.minutesToPx(SLOT_MINUTES)

    fun isCurrentSlot(slotStart: Long, now: Long): Boolean = now >= slotStart && now < slotStart + SLOT_MILLIS

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    override fun getPositionForTime(time: Long): Pair<Int, Long> {
        val position = data.indexOfFirst { isCurrentSlot(it, time) }
        // A time outside every slot gives -1 with the time itself; 10:45 gives the 10:30 slot's
        // index and start.
        return position to (if (position == -1) time else data[position])
    }

    override fun setCurrentTime(time: Long) {
        notifyDataSetChanged()
        dayListener.onTimeTick(time)
    }

    companion object {
        const val SLOT_MINUTES = 30
        val SLOT_MILLIS = TimeUnit.MINUTES.toMillis(SLOT_MINUTES.toLong())
    }
}
