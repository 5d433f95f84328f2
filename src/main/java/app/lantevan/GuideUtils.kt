/*
 * Converts guide sizes between dp, pixels and minutes, builds a window of whole local days around
 * today, and caches a clock format and a memory-usage percentage. The dp and minute conversions
 * scale by the display density and the guide_minute_width resource, so minutesToPx and pxToMillis
 * run in opposite directions, each truncating. Window start, window end and day starts all snap to
 * local midnight in the system zone. The timestamp format is built lazily and cleared by reset,
 * while the memory figure is recomputed at most every five minutes.
 */
package app.lantevan

import android.app.ActivityManager
import android.content.Context
import android.text.format.DateFormat
import com.obsatec.streaming.BaseApplication
import com.obsatec.mobile.tv.viginet.R
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

object GuideUtils {
    /**
     * Read once when the object is first used. The window methods treat daysBefore and daysAfter
     * as whole days.
     */
    private val daysBefore = BaseApplication.getInstance().resources.getInteger(R.integer.guide_hours_before)
    private val daysAfter = BaseApplication.getInstance().resources.getInteger(R.integer.guide_hours_after)
    /**
     * Example: 2 days before and 6 after give 9.
     */
    private val windowSize = daysBefore+daysAfter+1
    /**
     * Null means the next getTimestampFormat call builds a new format.
     */
    private var timestampFormat: SimpleDateFormat? = null
    /**
     * Holds the percentage and the millisecond time it was computed. The starting time of 0 makes
     * the first call compute a value.
     */
    private var cachedMemoryUsage = Pair(0, 0L)
    private var lastUpdateTime = 0L

    /**
     * After this call, the next format is rebuilt from the current 24-hour setting.
     */
    fun reset() {
        timestampFormat = null
        lastUpdateTime = 0L
    }

    /**
     * Truncates toward zero: 10.3 dp at density 1.5 gives 15.45, which becomes 15 px.
     */
    fun dpToPx(dp: Float): Int {
        val display = BaseApplication.getInstance().resources.displayMetrics
        return (dp * display.density).toInt()
    }

    fun dpToPxInt(dp: Int): Int {
        return (dp * BaseApplication.getInstance().resources.displayMetrics.density).toInt()
    }

    fun minutesToPx(minutes: Int): Int {
        // The minute width is truncated to pixels before it is multiplied. With 4 dp at density
        // 1.5, a minute is 6 px, so 30 minutes is 180 px.
        return minutes * dpToPxInt(BaseApplication.getInstance().resources.getInteger(R.integer.guide_minute_width))
    }

    fun pxToMillis(px: Int): Long {
        // The partial minute is dropped: 185 px at 6 px per minute gives 30 minutes, which is
        // 1,800,000 ms. The minute width must come to at least one pixel, or this divides by zero.
        val minutes = px.toLong() / dpToPxInt(BaseApplication.getInstance().resources.getInteger(R.integer.guide_minute_width))
        return TimeUnit.MINUTES.toMillis(minutes)
    }

    fun getMemoryUsagePercent(): Int {
        val currentTimeMillis = System.currentTimeMillis()
        // If the cached value was computed at t, a call at t+4 minutes returns it unchanged, and a
        // call at t+5 minutes recomputes it.
        if (currentTimeMillis-cachedMemoryUsage.second
                >= TimeUnit.MINUTES.toMillis(5)) {
            cachedMemoryUsage = Pair(computeMemoryUsage(), currentTimeMillis)
        }
        return cachedMemoryUsage.first
    }

    fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val application = BaseApplication.getInstance()
        val info = ActivityManager.MemoryInfo()

        // Any exception is swallowed, so the caller then gets a MemoryInfo with its default
        // fields.
        try {
            (application.getSystemService(Context.ACTIVITY_SERVICE)
                    as ActivityManager).apply {
                getMemoryInfo(info)
            }
        } catch (e: Exception) {
        }

        return info
    }

    fun computeMemoryUsage(): Int {
        val info = getMemoryInfo()
        // Multiplying before dividing keeps integer precision: total 4000 and available 1000 give
        // 3000*100/4000 = 75.
        return ((info.totalMem - info.availMem) * (100) / info.totalMem).toInt()
    }

    fun getWindowSize(): Int {
        return windowSize
    }

    fun getDaysAfter(): Int {
        return daysAfter
    }

    fun getTimestampFormat(): SimpleDateFormat {
        if (timestampFormat == null) {
            // "HH:mm" shows 14:05, while "hh:mm a" shows 02:05 with a locale marker for PM.
            timestampFormat = if (DateFormat.is24HourFormat(BaseApplication.getInstance())) {
                SimpleDateFormat("HH:mm")
            } else {
                SimpleDateFormat("hh:mm a")
            }
        }

        return timestampFormat!!
    }

    fun getWindowEnd(): Long {
        // The end is exclusive, at midnight after the last day. With daysAfter 6, it is the start
        // of today+7, so the window runs through the sixth day after today.
        return LocalDateTime.now().toLocalDate()
                .plusDays(getDaysAfter() + 1L)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
    }

    fun getWindowStart(): Long {
        // With daysBefore 2, this is midnight two days before today, the same value as
        // getDayStart(0).
        return LocalDateTime.now().toLocalDate()
                .minusDays(daysBefore.toLong())
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
    }

    /** The start of the window's day, counted from 0 at the window start, in local time. */
    fun getDayStart(day: Int): Long {
        return LocalDateTime.now().toLocalDate()
                .minusDays(daysBefore.toLong() - day)
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
    }

    fun formatTimestamp(timestamp: Long): String {
        // The Long is formatted as epoch milliseconds.
        return getTimestampFormat().format(timestamp)
    }
}
