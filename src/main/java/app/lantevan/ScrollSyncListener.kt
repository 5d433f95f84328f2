/*
 * Keeps several RecyclerViews scrolled together. Each registered view gets this object as its
 * scroll listener, and each onScrolled replays the same dx and dy on the other views, with the
 * listener detached during the replay so it does not echo back. Once attached to a parent as an
 * item touch listener, it tracks whether a gesture has passed the touch slop. It forwards a copy
 * of every event, in raw coordinates, to all registered views and never intercepts. The view whose
 * adapter is a DayAdapter acts as the timeline: getTimeOffset reads time from it, and scrollToTime
 * moves every view to a timestamp. A Timer pushes the current time to the adapters once a minute,
 * but only after attachToRecyclerView has set the parent.
 */
package app.lantevan

import adapters.GuideBaseAdapter
import app.guidebase.DayAdapter
import app.guidebase.ProgramAdapter
import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.runOnUiThread
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Responsible for synchronizing scrolls between the guide's RecyclerViews.
 */
class ScrollSyncListener : RecyclerView.OnScrollListener(), RecyclerView.OnItemTouchListener {
    /**
     * Holds no duplicates. Its order is the order in which scrollToTime visits the views.
     */
    private val recyclerViews = arrayListOf<RecyclerView>()
    /**
     * The most recently added view whose adapter was a DayAdapter when it was added.
     */
    private var timelineView: RecyclerView? = null
    /**
     * Stays 0 until attachToRecyclerView runs, so before then any movement counts as a drag.
     */
    private var touchSlop: Int = 0
    private var parent: RecyclerView? = null

    private var downX: Float = 0f
    private var downY: Float = 0f

    var isDragging = false
        private set

    companion object {
        private val TAG: String = ScrollSyncListener::class.java.simpleName
    }

    fun addRecyclerView(recyclerView: RecyclerView?) {
        if (recyclerView == null) {
            Log.e(TAG, "Trying to add Null recyclerView")
            return
        }
        recyclerView.requestDisallowInterceptTouchEvent(true)
        // The adapter must already be set for the timeline to be detected.
        val adapter = recyclerView.adapter
        if (adapter is DayAdapter) {
            timelineView = recyclerView
        }
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView)
            recyclerView.addOnScrollListener(this)
        }
    }

    fun forwardTouchEvent(e: MotionEvent) {
        for (rv in recyclerViews) {
            rv.onTouchEvent(e)
        }
    }

    /**
     * Returns the offset between the timeline and the programs start timestamps
     */
    fun getTimeOffset(): Long {
        var timeOffset: Long = 0

        // The local copy lets the smart cast to non-null hold.
        val timelineView = this.timelineView
        if (timelineView != null) {
            val layoutManager = timelineView.layoutManager as LinearLayoutManager
            val mainPos = layoutManager.findFirstVisibleItemPosition()
            val holder = timelineView.findViewHolderForAdapterPosition(mainPos)

            // NO_POSITION leaves the offset at 0.
            if (mainPos >= 0 && holder != null) {
                val timestamp = (timelineView.adapter as DayAdapter).getStartTime(mainPos)
                val leftInsetPx = holder.itemView.left
                // If the first visible day starts at T and its left edge is at -120 px, with 6 px
                // per minute, pxToMillis gives -20 minutes. The offset is then T + 1,200,000 ms,
                // the time at the visible left edge.
                val offsetMillis = GuideUtils.pxToMillis(leftInsetPx)
                timeOffset = timestamp - offsetMillis
            }
        }

        return timeOffset
    }

    fun scrollOtherViews(sender: RecyclerView, dx: Int, dy: Int) {
        val recyclerViewsToScroll = arrayListOf<RecyclerView>()
        for (view in recyclerViews) {
            if (view != sender) {
                recyclerViewsToScroll.add(view)
            }
        }
        for (recyclerView in recyclerViewsToScroll) {
            scrollRecyclerView(recyclerView, dx, dy)
        }
    }

    fun scrollRecyclerView(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Detaching first stops the scrollBy below from reaching onScrolled, which would call
        // scrollOtherViews again and bounce the scroll between views.
        recyclerView.removeOnScrollListener(this)
        recyclerView.scrollBy(dx, dy)
        recyclerView.addOnScrollListener(this)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        scrollOtherViews(recyclerView, dx, dy)
    }

    fun scrollToTime(timestamp: Long) {
        // A DayAdapter's offset replaces the time used for the views after it, so only program
        // views registered after the timeline use that value. A -1 position returns at once,
        // leaving the views already visited scrolled and the rest unmoved. A view without a
        // LinearLayoutManager is skipped, but a view whose adapter is not a GuideBaseAdapter fails
        // the cast.
        var time = timestamp
        for (rv in recyclerViews) {
            val lm = rv.layoutManager as? LinearLayoutManager ?: continue
            val adapter = rv.adapter as GuideBaseAdapter
            val (position, offset) = adapter.getPositionForTime(time)

            if (position == -1) {
                Log.e(TAG, "scrollToPosition: Position is -1. Not scrolling.")
                return
            }

            val offsetPx: Int
            if (rv.adapter is DayAdapter) {
                offsetPx = 0
                time = offset
            } else if (rv.adapter is ProgramAdapter) {
                // For program views, the offset is used directly as a pixel offset.
                offsetPx = offset.toInt()
            } else {
                continue
            }

            lm.scrollToPositionWithOffset(position, offsetPx)
        }
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // isDragging stays true from the first move beyond the slop until the next
                // ACTION_DOWN.
                isDragging = false
                downX = e.x
                downY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dist = distance(downX, downY, e.x, e.y)
                if (dist > touchSlop) {
                    isDragging = true
                }
            }
        }

        // The copy gets screen coordinates and is recycled after forwarding, so the original event
        // is left untouched. Returning false lets the parent handle the gesture normally.
        val ev = MotionEvent.obtain(e)
        ev.setLocation(e.rawX, e.rawY)
        forwardTouchEvent(ev)
        ev.recycle()
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    fun attachToRecyclerView(recyclerView: RecyclerView?) {
        if (recyclerView == null) {
            Log.d(TAG, "NPE parent == null")
            return
        }
        parent = recyclerView
        touchSlop = ViewConfiguration.get(recyclerView.context).scaledTouchSlop
        parent?.addOnItemTouchListener(this)
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so startTimer after stopTimer throws
     * IllegalStateException. The first tick fires after one minute, then every minute, on the
     * timer's background thread.
     */
    private var timer = Timer()
    fun startTimer() {
        timer.schedule(object: TimerTask() {
            override fun run() {
                updateCurrentTime()
            }
        }, TimeUnit.MINUTES.toMillis(1),
                TimeUnit.MINUTES.toMillis(1))
    }

    fun stopTimer() {
        timer.cancel()
    }

    fun updateCurrentTime() {
        // Until attachToRecyclerView runs, ticks do nothing.
        val parent = parent ?: return
        // Adapters are updated on the UI thread, not the timer thread.
        parent.context.runOnUiThread {
            for (rv in recyclerViews) {
                if (rv.adapter is GuideBaseAdapter) {
                    val adapter = rv.adapter as GuideBaseAdapter
                    adapter.setCurrentTime(System.currentTimeMillis())
                }
            }
        }
    }

    // The distance in pixels, as the scaled touch slop it is compared with
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Int {
        val dx = x1 - x2
        val dy = y1 - y2
        // The result is truncated: moving 12 px in x and 12 px in y gives 16.97, which becomes 16,
        // so it is not over a slop of 16.
        return Math.sqrt((dx * dx + dy * dy).toDouble()).toInt()
    }
}
