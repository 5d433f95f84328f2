/*
 * Lists programs for the home screen, one card per channel with logo, title, channel number and
 * time range, and marks one index as selected. The program list and the selected index live in the
 * adapter, and both setters refresh the whole list. Taps go from the holder to onItemClicked,
 * which drops a negative position before giving the program to the listener.
 */
package app.guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.lantevan.GuideUtils
import com.bumptech.glide.Glide
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.ProgramDetails

class HomeChannelAdapter(
    private var context: Context?,
    private var onItemClickListener: OnProgramClickListener): RecyclerView.Adapter<HomeChannelAdapter.ChannelViewHolder>() {

    interface OnProgramClickListener {
        fun onProgramClicked(program: ProgramDetails)
    }

    class ChannelViewHolder(itemView: View, private val adapter: HomeChannelAdapter) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        private val cardView: ConstraintLayout = itemView.findViewById(R.id.mChannelCardView)
        private val logoView: ImageView = itemView.findViewById(R.id.mChannelImage)
        private val titleView: TextView = itemView.findViewById(R.id.mProgramTitle)
        private val numberView: TextView = itemView.findViewById(R.id.mProgramNumber)
        private val timeView: TextView = itemView.findViewById(R.id.mProgramTime)

        fun setSelected(selected: Boolean) {
            cardView.isSelected = selected
        }

        fun setTime(time: String) {
            timeView.text = time
        }

        fun loadLogo(logoUrl: String?) {
            // logoUrl may be null and is passed to Glide as it is.
            Glide.with(adapter.context!!).load(logoUrl).into(logoView)
        }

        fun setNumber(channelNumber: String?) {
            numberView.text = channelNumber
        }

        fun setTitle(titleText: String?) {
            titleView.text = titleText
        }

        override fun onClick(v: View) {
            adapter.onItemClicked(adapterPosition)
        }
    }

    /**
     * Defaults to 0, so the first card shows as selected until setSelectedIndex is called. An
     * index past the list matches no card.
     */
    private var selectedIndex: Int = 0
    private var programs = ArrayList<ProgramDetails>()

    fun onItemClicked(position: Int) {
        // adapterPosition is -1 (NO_POSITION) when the holder has no current position, such as
        // during a full refresh.
        if (position < 0) return
        onItemClickListener.onProgramClicked(programs[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.home_channel_item, parent, false)
        return ChannelViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val program = programs[position]
        // Set on every bind so a recycled card drops a stale selection.
        holder.setSelected(selectedIndex == position)
        holder.loadLogo(program.iconUrl)
        holder.setTitle(program.title)
        holder.setNumber(program.channelNumber)
        // The time line is empty when endTime is null. startTime is passed as it is, while endTime
        // is converted with toLong().
        holder.setTime(
            program.endTime?.let { endTime ->
                GuideUtils.formatTimestamp(program.startTime) + " - " + GuideUtils.formatTimestamp(endTime.toLong())
            } ?: ""
        )
    }

    override fun getItemCount(): Int = programs.size

    fun setPrograms(data: ArrayList<ProgramDetails>) {
        // Keeps the passed list itself, so later changes by the caller show up on the next bind.
        programs = data
        notifyDataSetChanged()
    }

    fun setSelectedIndex(index: Int) {
        // notifyDataSetChanged rebinds every card, which clears the old selection and marks the
        // new one.
        selectedIndex = index
        notifyDataSetChanged()
    }
}
