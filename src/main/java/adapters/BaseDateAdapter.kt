package adapters

import androidx.recyclerview.widget.RecyclerView
import app.lantevan.GuideUtils
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The days of the guide window, as the epoch milliseconds of each day's start.
 */
abstract class BaseDateAdapter(val listener: DateSelectionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface DateSelectionListener {
        fun onDateSelected(time: Long)
    }

    protected val data: List<Number> = (0 until GuideUtils.getWindowSize()).map { GuideUtils.getDayStart(it) }

    private val dateFormat = SimpleDateFormat("EEE, d MMM", Locale.getDefault())

    fun formatDate(time: Long): String = dateFormat.format(time)

    override fun getItemCount(): Int = data.size
}
