package app.guide

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.mobile.tv.viginet.R
import adapters.BaseDateAdapter

/**
 * Unlike the other guide adapters, the context here is non-null, so getString needs no null check.
 */
class DateAdapter(private val context: Context, listener: BaseDateAdapter.DateSelectionListener) :
    BaseDateAdapter(listener) {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): DateViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.guide_date_item, parent, false)
        return DateViewHolder(view, this)
    }

    /**
     * Binds the date label, showing "today" for the current day
     *
     * @param holder
     * @param position
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // Each entry is read as epoch milliseconds.
        val dateLabel: String = formatDate(data[position].toLong())
        val isToday = DateUtils.isToday(data[position].toLong())
        // The current day shows the localized "today" label, and the formatted date is not used
        // for it.
        if (isToday) {
            (holder as DateViewHolder).bindLabel(context.getString(R.string.today))
        } else {
            (holder as DateViewHolder).bindLabel(dateLabel)
        }
    }

    /**
     * Notifies the listener of the selected date; today is reported as the current time
     *
     * @param position
     */
    fun onDateClicked(position: Int) {
        // isToday is checked again at click time in the device's time zone, so a row bound before
        // midnight may be treated differently when clicked.
        if (DateUtils.isToday(data[position].toLong())) {
            // For today the listener gets the current time instead of the stored value, so
            // selection starts from now.
            listener.onDateSelected(System.currentTimeMillis())
        } else {
            listener.onDateSelected(data[position].toLong())
        }
    }

    class DateViewHolder(
        itemView: View,
        private val adapter: DateAdapter,
    ) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val button = itemView.findViewById<View>(R.id.mDateButton) as Button

        init {
            button.setOnClickListener(this)
        }

        /**
         * Set label for each item
         *
         * @param name
         */
        fun bindLabel(name: String) {
            button.text = name
        }

        override fun onClick(v: View?) {
            adapter.onDateClicked(adapterPosition)
        }
    }
}
