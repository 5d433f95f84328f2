/*
 * Shows recorded or scheduled episodes as RecyclerView rows and reports the tapped episode to a
 * listener. Each view holder looks up its views once and sends taps back through the adapter,
 * which picks the episode at the holder's current position. Binding fills only the fields the
 * episode has. A null title, description, image or state leaves whatever the recycled row showed
 * before.
 */
package app.guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.DvrEpisode
import com.obsatec.streaming.model.RecordingState

class DvrEpisodeAdapter(
    private var episodes: ArrayList<DvrEpisode>,
    private val context: Context?,
    private val onItemClickListener: OnEpisodeClickListener
) : RecyclerView.Adapter<DvrEpisodeAdapter.EpisodeViewHolder>() {

    interface OnEpisodeClickListener {
        fun onEpisodeClicked(episode: DvrEpisode)
    }

    /**
     * Keeps a reference to the adapter so it can reach the adapter's context for image loading and
     * its episode list for clicks.
     */
    class EpisodeViewHolder(itemView: View, private val adapter: DvrEpisodeAdapter)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val thumbnailView: ImageView = itemView.findViewById(R.id.mEpisodeImage)
        private val titleView: TextView = itemView.findViewById(R.id.mEpisodeTitle)
        private val descriptionView: TextView = itemView.findViewById(R.id.mEpisodeDescription)
        private val stateView: TextView = itemView.findViewById(R.id.mEpisodeState)

        init {
            itemView.setOnClickListener(this)
        }

        fun setTitle(title: String) {
            titleView.text = title
        }

        fun setDescription(description: String) {
            descriptionView.text = description
        }

        fun loadThumbnail(url: String) {
            // centerCrop scales the image to fill the thumbnail view and crops whatever overflows.
            Glide.with(adapter.context!!).load(url).centerCrop().into(thumbnailView)
        }

        fun setState(state: String) {
            stateView.text = state
        }

        override fun onClick(v: View?) {
            // adapterPosition is the row's current position in the adapter, so a click resolves to
            // the episode shown now and not the one first bound.
            adapter.onItemClicked(adapterPosition)
        }
    }

    private fun onItemClicked(position: Int) {
        onItemClickListener.onEpisodeClicked(episodes[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.episode_item, parent, false)

        return EpisodeViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val title = episodes[position].episodeTitle
        title?.let {
            holder.setTitle(it)
        }
        val description = episodes[position].episodeDescription
        description?.let { holder.setDescription(it) }
        val imgUrl = episodes[position].episodeImageUrl
        imgUrl?.let { holder.loadThumbnail(it) }
        val recordingState = episodes[position].scheduled
        recordingState?.let {
            holder.setState(
                when {
                    // Only SCHEDULED gets the scheduled label. Every other non-null state is shown
                    // as recorded.
                    RecordingState.SCHEDULED == it -> context!!.getString(R.string.dvr_recording_scheduled)
                    else -> context!!.getString(R.string.dvr_recorded)
                }
            )
        }
    }

    override fun getItemCount(): Int = episodes.size

    /**
     * Replaces the list reference without notifying the adapter, so the rows change only on a
     * later notify or rebind.
     */
    fun setEpisodes(list: ArrayList<DvrEpisode>) {
        this.episodes = list
    }
}
