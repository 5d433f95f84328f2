package adapters

import androidx.recyclerview.widget.RecyclerView
import app.lantevan.GuideUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The days of the guide window, as the epoch milliseconds of each day's start.
 */
abstract class BaseDateAdapter(val listener: DateSelectionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface DateSelectionListener {
        fun onDateSelected(time: Long)
    }

    protected val data: List<Number> = GuideUtils.getWindowStart().let { start ->
        (0 until GuideUtils.getWindowSize()).map { start + TimeUnit.DAYS.toMillis(it.toLong()) }
    }

    private val dateFormat = SimpleDateFormat("EEE, d MMM", Locale.getDefault())

    fun formatDate(time: Long): String = dateFormat.format(time)

    override fun getItemCount(): Int = data.size
}
