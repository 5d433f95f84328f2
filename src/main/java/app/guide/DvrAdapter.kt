/*
 * Lists DVR programs in a RecyclerView, each row showing images loaded with Glide, a title,
 * metadata, a description, a duration, a recording state and a rating, and reports a tapped row's
 * DvrItem to an OnDvrItemClickListener. onBindViewHolder reads one DvrItem and pushes each field
 * through the holder's setters. A click on a row goes from the holder back to the adapter's
 * dispatchItemClick, which looks the item up by position. setItems replaces the whole list and
 * redraws every row.
 */
package app.guide

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.DvrItem
import com.obsatec.streaming.model.RecordingState
import java.util.concurrent.TimeUnit

class DvrAdapter(
    private val context: Context?,
    data: ArrayList<DvrItem>,
    private val listener: OnDvrItemClickListener,
) : RecyclerView.Adapter<DvrAdapter.DvrViewHolder>() {
    /**
     * Starts as the constructor's list itself, not a copy, and is replaced wholesale by setItems;
     * getItemCount, onBindViewHolder and dispatchItemClick all read this one reference.
     */
    private var items: MutableList<DvrItem> = data

    /**
     * The adapter's owner implements this to receive the DvrItem of the row the user tapped.
     */
    interface OnDvrItemClickListener {
        fun onDvrItemClick(item: DvrItem)
    }

    /**
     * Get the number of DVR items
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Creates the view holder for a DVR item
     *
     * @param parent
     * @param viewType
     * @return
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): DvrViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.dvr_item, parent, false)
        // The holder keeps this adapter to reach its context for Glide and string formatting and
        // to route clicks back to dispatchItemClick.
        return DvrViewHolder(view, this)
    }

    /**
     * Binds programs data for each item
     *
     * @param holder
     * @param position
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(
        holder: DvrViewHolder,
        position: Int,
    ) {
        val dvr = items[position]
        holder.loadChannelLogo(dvr.programChannelUrls)
        holder.loadImage(dvr.programUrl)
        holder.setTitle(dvr.programTitle)
        holder.setMetadata(dvr.programType, dvr.programGenre)
        holder.setDescription(dvr.programDescription)
        // Minutes are truncated, so 5_400_000 ms gives "90 mins" and 119_999 ms gives "1 mins". A
        // null duration leaves the text blank.
        holder.setDuration(dvr.programDuration?.let { TimeUnit.MILLISECONDS.toMinutes(it.toLong()).toString() + " mins" } ?: "")
        // Every state other than SCHEDULED shows the recorded label.
        val recordingState: String =
            if (dvr.scheduled == RecordingState.SCHEDULED) {
                context!!.getString(R.string.dvr_recording_scheduled)
            } else {
                context!!.getString(R.string.dvr_recorded)
            }
        holder.setState(recordingState)
        holder.setRating(dvr.programRating)
    }

    /**
     * Set all the recorded programs
     *
     * @param data
     */

    fun setItems(data: ArrayList<DvrItem>) {
        items = data
        // No finer change information is computed, so every visible row is rebound; without this
        // call the list would keep showing the old rows and item count.
        notifyDataSetChanged()
    }

    /**
     * Invokes Item click
     *
     * @param position
     */
    private fun dispatchItemClick(position: Int) {
        // The position comes from the holder's onClick, which has already filtered out
        // NO_POSITION.
        listener.onDvrItemClick(items[position])
    }

    class DvrViewHolder(
        itemView: View,
        private val adapter: DvrAdapter,
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The views are looked up once per holder and reused for every item bound to it.
         */
        private val itemImage: ImageView = itemView.findViewById(R.id.mItemImage)
        private val channelLogo: ImageView = itemView.findViewById(R.id.mChannelLogo)
        private val title: TextView = itemView.findViewById(R.id.mItemName)
        private val description: TextView = itemView.findViewById(R.id.mItemDescription)
        private val metadata: TextView = itemView.findViewById(R.id.mItemMetadata)
        private val duration: TextView = itemView.findViewById(R.id.mItemDuration)
        private val state: TextView = itemView.findViewById(R.id.mItemState)
        private val ratingBar: RatingBar = itemView.findViewById(R.id.mDvrRatingBar)

        init {
            // The listener is on the whole row view, so a tap anywhere on the row counts as a
            // click.
            itemView.setOnClickListener(this)
        }

        /**
         * sets description
         *
         * @param description
         */

        fun setDescription(description: String?) {
            this.description.text = description
        }

        /**
         * Set Duration
         * @param duration
         */

        fun setDuration(duration: String?) {
            this.duration.text = duration
        }

        /**
         * loads the program images
         *
         * @param url
         */

        fun loadImage(url: String?) {
            // centerCrop scales the image to fill itemImage and crops what overflows; loading into
            // the same ImageView makes Glide replace any earlier request on it when the holder is
            // reused.
            Glide.with(adapter.context!!).load(url).centerCrop()
                .into(itemImage)
        }

        /**
         * loads the channel logo
         *
         * @param url
         */

        fun loadChannelLogo(url: String?) {
            // The logo is loaded without centerCrop, so it keeps the view's own scaling.
            Glide.with(adapter.context!!).load(url).into(channelLogo)
        }

        /**
         * set Metadata
         *
         * @param type
         * @param genre
         */

        fun setMetadata(
            type: String?,
            genre: String?,
        ) {
            // Type and genre fill the placeholders of dvr_program_metadata; if the context is
            // null, the safe call sets the text to null.
            metadata.text = adapter.context?.getString(R.string.dvr_program_metadata, type, genre)
        }

        /**
         * sets the title of program
         *
         * @param title
         */

        fun setTitle(title: String?) {
            this.title.text = (title)
        }

        /**
         * sets rating
         *
         * @param rating
         */

        fun setRating(rating: Float) {
            ratingBar.rating = rating
        }

        /**
         * Sets recording state
         *
         * @param state
         */

        fun setState(state: String) {
            this.state.text = state
        }

        override fun onClick(v: View?) {
            // adapterPosition is NO_POSITION while the holder is detached or its data is changing,
            // and indexing items with it would throw.
            if (adapterPosition != RecyclerView.NO_POSITION) adapter.dispatchItemClick(adapterPosition)
        }
    }
}
