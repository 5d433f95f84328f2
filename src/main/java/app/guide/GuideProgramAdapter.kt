/*
 * Binds one channel's programs as horizontal guide cards whose width follows each program's
 * length. For each card it sets texts, sizes the card, picks the playback icon and colours the
 * card by time state, playing channel and DVR. Programs airing now also get a progress strip. Time
 * checks use one clock read per bind, so cards change only when rebound. Clicks go from the holder
 * back to the adapter, which passes the program and the holder to the listener supplied through
 * ProgramAdapter.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.guidebase.ProgramAdapter
import app.lantevan.GuideUtils
import app.lantevan.setGone
import app.lantevan.setVisible
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.player.StreamingSdk
import java.util.concurrent.TimeUnit

class GuideProgramAdapter(onItemClickListener: ProgramAdapter.ProgramClickListener) : ProgramAdapter(onItemClickListener) {

    companion object {
        private val TAG = GuideProgramAdapter::class.simpleName
    }
    class ProgramViewHolder(itemView: View, private val adapter: GuideProgramAdapter)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        val progressBackground: View = itemView.findViewById(R.id.mProgramProgressBg)
        private val titleView: TextView = itemView.findViewById(R.id.mProgramTitle)
        private val numberView: TextView = itemView.findViewById(R.id.mProgramNumber)
        private val timeView: TextView = itemView.findViewById(R.id.mProgramTime)
        private val playbackButton: ImageView = itemView.findViewById(R.id.mGuidePlaybackBtn)

        fun setTitleText(titleText: String?) {
            titleView.text = titleText ?: ""
        }

        fun setTimeText(timeText: String?) {
            timeView.text = timeText ?: ""
        }

        fun setChannelNumber(channelNumber: String?) {
            numberView.text = channelNumber ?: ""
        }

        /**
         * The length is the full slot width. For example, length 300 and margin 8 give 8 on each
         * side and width 284, so margin plus width still add up to 300.
         */
        fun setItemSizeAndMargin(length: Int, margin: Int) {
            val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.marginStart = margin
            layoutParams.marginEnd = margin
            layoutParams.width = length - margin * 2
        }

        /**
         * The button is hidden first because holders are recycled. A DVR program shows the record
         * icon even when it is past. Otherwise only programs whose end time has passed show the
         * play icon, and current or future ones show none.
         */
        fun bindPlaybackButton(endTime: Long, hasDvr: Boolean) {
            playbackButton.visibility = View.INVISIBLE
            if (hasDvr) {
                playbackButton.visibility = View.VISIBLE
                playbackButton.setImageResource(R.drawable.ic_record)
            } else if (endTime < System.currentTimeMillis()) {
                playbackButton.visibility = View.VISIBLE
                playbackButton.setImageResource(R.drawable.ic_guide_play)
            }
        }

        /**
         * Order matters: text colours are reset to defaults, then the time case sets the card
         * colour (and greys the text for past programs), then the playing channel overrides card
         * and text, and DVR last overrides only the card. For example, a past DVR program on the
         * playing channel ends with white text on a transparent_main card.
         */
        fun bindState(currentTime: Long, startTime: Long, endTime: Long, hasDvr: Boolean, currentlyPlaying: Boolean) {
            titleView.setTextColor(
                ContextCompat.getColor(itemView.context, R.color.white)
            )
            numberView.setTextColor(
                ContextCompat.getColor(itemView.context, R.color.white)
            )
            timeView.setTextColor(
                ContextCompat.getColor(itemView.context, R.color.very_light_grey)
            )

            when {
                startTime <= currentTime && currentTime <= endTime -> setCardColor(itemView, R.color.guide_future)
                endTime < currentTime -> {
                    setCardColor(itemView, R.color.guide_past)
                    titleView.setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.light_grey)
                    )
                    numberView.setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.light_grey)
                    )
                    timeView.setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.light_grey)
                    )
                }
                startTime > currentTime -> setCardColor(itemView, R.color.guide_future)
            }
            // currentlyPlaying is true for every card on the playing channel's row, not only the
            // program airing now.
            if (currentlyPlaying) {
                setCardColor(itemView, R.color.very_light_grey)
                titleView.setTextColor(
                    ContextCompat.getColor(itemView.context, R.color.white)
                )
                numberView.setTextColor(
                    ContextCompat.getColor(itemView.context, R.color.white)
                )
                timeView.setTextColor(
                    ContextCompat.getColor(itemView.context, R.color.white)
                )
            } else {
                // For rows not playing, this sets the time text back to very_light_grey even for
                // past programs, so only the title and number stay light grey.
                timeView.setTextColor(
                    ContextCompat.getColor(itemView.context, R.color.very_light_grey)
                )
            }
            if (hasDvr) {
                setCardColor(itemView, R.color.transparent_main)
            }
        }

        /**
         * The item root must be a CardView; the cast throws otherwise.
         */
        private fun setCardColor(view: View, cardViewBackgroundColor: Int) {
            val cardView = view as CardView
            cardView.setCardBackgroundColor(cardView.context.getColor(cardViewBackgroundColor))
        }

        override fun onClick(v: View) {
            // The holder itself is handed on with the program, so the listener gets the card's
            // views as well as its data.
            adapter.onProgramClicked(adapterPosition, this)
        }
    }

    /**
     * Row position, set by GuideChannelAdapter on each bind and compared with
     * StreamingSdk.getChannelIndex() to mark the playing channel.
     */
    private var channelIndex: Int = 0

    private fun onProgramClicked(position: Int, holder: ProgramViewHolder) {
        getOnItemClickListener().onProgramSelected(getData()[position], holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.guide_child_item, parent, false)
        return ProgramViewHolder(view, this)
    }

    fun setChannelIndex(channelIndex: Int) {
        this.channelIndex = channelIndex
    }

    override fun onBindViewHolder(itemHolder: RecyclerView.ViewHolder, position: Int) {
        // getData() is typed List<VmxProgramEvent>, so its items need no cast.
        val program = getData()[position]
        // Read once so the icon, the colours and the progress strip all judge the program against
        // the same instant.
        val currentTime = System.currentTimeMillis()
        val programHolder = itemHolder as ProgramViewHolder
        programHolder.setChannelNumber(program.channelNumber.toString())
        programHolder.setTitleText(program.title)
        programHolder.setTimeText(
            GuideUtils.formatTimestamp(program.originalStartTime)
                    + " - " +
                    GuideUtils.formatTimestamp(program.originalEndTime)
        )

        programHolder.setItemSizeAndMargin(program.length, getItemMargin())
        // Uses endTime rather than originalEndTime, which only feeds the displayed time text.
        programHolder.bindPlaybackButton(program.endTime, program.hasDvr)
        programHolder.bindState(
            currentTime,
            program.startTime,
            program.endTime,
            program.hasDvr,
            channelIndex == StreamingSdk.getChannelIndex()
        )

        // The strip shows only while isInProgress holds for the same currentTime used for the
        // colours.
        if (isInProgress(program.startTime, program.endTime, currentTime)) {
            programHolder.progressBackground.setVisible()
        } else {
            programHolder.progressBackground.setGone()
        }
        // The width is the minutes since program start converted to pixels. For example, 25
        // minutes in gives minutesToPx(25). It is set even when the strip is gone.
        programHolder.progressBackground.layoutParams.width = GuideUtils.minutesToPx(
            TimeUnit.MILLISECONDS.toMinutes(currentTime - program.startTime).toInt()
        )
    }
}
