/*
 * Builds the guide's outer list: one row per channel, holding the channel logo and a horizontal
 * child list of that channel's programs. The constructor creates one GuideProgramAdapter per
 * channel and registers it under the channel id. Those child adapters therefore outlive any row
 * and are attached to whichever recycled row shows their channel. Each child list is passed to
 * registerChildList when its row is created and to syncChildList on every bind.
 */
package app.guide

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guidebase.ProgramAdapter
import app.guidebase.SectionedAdapter
import app.lantevan.ScrollSyncListener
import app.resources.ResourceIds
import com.bumptech.glide.Glide
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.ui.customViews.TouchControlRecyclerView

class GuideChannelAdapter(
    channels: ArrayList<VmxChannel>,
    scrollSyncListener: ScrollSyncListener,
    onItemClickListener: ProgramAdapter.ProgramClickListener)
    : SectionedAdapter(channels, scrollSyncListener) {

    private val viewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool()

    init {
        // Child adapters are created in channel-list order, all sharing the same click listener.
        for (channel in channels) {
            val childAdapter = GuideProgramAdapter(onItemClickListener)
            addChildAdapter(channel.id, childAdapter)
        }
    }

    class GuideParentViewHolder(itemView: View, guideParentAdapter: GuideChannelAdapter)
        : RecyclerView.ViewHolder(itemView) {

        val logoView: ImageView = itemView.findViewById(R.id.mGuideChannelLogo)
        val childRecycler: RecyclerView = itemView.findViewById(R.id.mGuideChild)
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): GuideParentViewHolder {
        val view = LayoutInflater.from(container.context).inflate(R.layout.guide_parent_item, container, false)
        val childRecycler: TouchControlRecyclerView = view.findViewById(ResourceIds.CHILD_RECYCLER_VIEW)
        registerChildList(childRecycler)
        // The layout manager is set once per row here, so binding only has to swap the adapter.
        childRecycler.layoutManager = LinearLayoutManager(childRecycler.context, RecyclerView.HORIZONTAL, false)
        return GuideParentViewHolder(view, this)
    }

    override fun onBindViewHolder(itemHolder: RecyclerView.ViewHolder, position: Int) {
        // The child adapter learns its row position here. It compares that position to the playing
        // channel index to mark the playing row.
        val channelAdapter = getChildAdapter(position)
        (channelAdapter as GuideProgramAdapter?)?.setChannelIndex(position)

        val channelHolder = itemHolder as GuideParentViewHolder
        val childRecycler: RecyclerView = channelHolder.childRecycler
        childRecycler.adapter = channelAdapter
        // Called after the adapter swap, each time a row is bound, so the list handed over already
        // shows this channel's programs.
        syncChildList(childRecycler)
        Glide.with(itemHolder.itemView).load(getChannel(position).iconUrl).into(channelHolder.logoView)
    }
}
