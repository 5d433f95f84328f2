package app.guidebase

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lantevan.ScrollSyncListener
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent

/**
 * The guide's channel list: each row is a horizontal program list kept in step by the scroll sync.
 */
abstract class SectionedAdapter(
    private val channels: ArrayList<VmxChannel>,
    private val scrollSync: ScrollSyncListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val childAdapters = HashMap<Long, ProgramAdapter>()

    fun addChildAdapter(channelId: Long, adapter: ProgramAdapter) {
        childAdapters[channelId] = adapter
    }

    fun getChildAdapter(position: Int): RecyclerView.Adapter<*>? = childAdapters[channels[position].id]

    fun getChannel(position: Int): VmxChannel = channels[position]

    fun registerChildList(list: RecyclerView) {
        scrollSync.addRecyclerView(list)
    }

    /** Scrolls a newly bound row to the time shown at the left edge of the time header. */
    fun syncChildList(list: RecyclerView) {
        val adapter = list.adapter as? ProgramAdapter ?: return
        val layoutManager = list.layoutManager as? LinearLayoutManager ?: return
        val (position, offset) = adapter.getPositionForTime(scrollSync.getTimeOffset())
        if (position == -1) layoutManager.scrollToPosition(0) else layoutManager.scrollToPositionWithOffset(position, offset.toInt())
    }

    /** One guide day: the events of each channel, by channel id. */
    fun updateDays(data: Map<Long, List<VmxProgramEvent>>) {
        data.forEach { (channelId, events) -> childAdapters[channelId]?.updateDay(events) }
    }

    override fun getItemCount(): Int = channels.size
}
