/*
 * Shows the guide's time header, with one fixed-width cell per timestamp from the DayAdapter data.
 * The cell whose slot holds the current time shows the live label and a progress bar sized by the
 * minutes elapsed in that slot. Other cells show the formatted time with the bar hidden. Each bind
 * fills its own cell first, then calls the base class bind.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.guidebase.DayAdapter
import app.lantevan.GuideUtils
import app.lantevan.setGone
import app.lantevan.setVisible
import com.obsatec.streaming.BaseApplication
import com.obsatec.mobile.tv.viginet.R
import java.util.concurrent.TimeUnit

class GuideTimeAdapter(dayListener: DayAdapter.DayListener) : DayAdapter(dayListener) {

    class TimeViewHolder(itemView: View,
                         private val adapter: GuideTimeAdapter)
        : RecyclerView.ViewHolder(itemView) {

        private var progressBar: View = itemView.findViewById(R.id.mProgressBar)
        private var progressBarLayout: View = itemView.findViewById(R.id.mProgressBarLayout)
        private var timeView: TextView = itemView.findViewById(R.id.mTimeTV)

        fun setTimeText(timeText: String) {
            timeView.text = timeText
        }

        /**
         * For example, a slot that began 17 minutes ago gets a bar of minutesToPx(17).
         * requestLayout makes the changed layoutParams width take effect.
         */
        fun bindTime(time: Long) {
            val currentTime = System.currentTimeMillis()
            val timeText: String
            if (adapter.isCurrentSlot(time, currentTime)) {
                progressBarLayout.setVisible()
                progressBar.layoutParams.width = GuideUtils.minutesToPx(
                    TimeUnit.MILLISECONDS.toMinutes(currentTime - time).toInt())

                progressBarLayout.requestLayout()
                progressBarLayout.invalidate()
                // The live label comes from the application context, since the holder has no
                // context of its own here.
                timeText = BaseApplication.getInstance().getString(R.string.live)
            } else {
                progressBarLayout.setGone()
                timeText = GuideUtils.formatTimestamp(time)
            }
            setTimeText(timeText)
        }
    }

    /**
     * The width is fixed from getItemWidth() when the cell is created, so every cell in this
     * header has the same width.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.guide_time_item, parent, false)

        (view.layoutParams as RecyclerView.LayoutParams).width = getItemWidth()
        return TimeViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TimeViewHolder).bindTime(getData()[position])

        // The base bind runs after this cell's text and bar are set.
        super.onBindViewHolder(holder, position)
    }
}
