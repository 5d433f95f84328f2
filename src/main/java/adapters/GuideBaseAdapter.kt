package adapters

import androidx.recyclerview.widget.RecyclerView

/**
 * A horizontal guide list whose items follow the time: the time header and the program rows.
 */
abstract class GuideBaseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The position of the item at the time and an offset that ScrollSyncListener applies: the
     * time header gives its slot's start time, a program row the pixel offset of the item.
     * Position -1 when no item covers the time.
     */
    abstract fun getPositionForTime(time: Long): Pair<Int, Long>

    /** Moves the "now" marks to the time. */
    abstract fun setCurrentTime(time: Long)
}
