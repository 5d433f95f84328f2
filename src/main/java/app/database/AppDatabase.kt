package app.database

import android.content.Context
import android.text.format.DateUtils
import androidx.lifecycle.LiveData
import app.data.BoxStoreHolder
import app.lantevan.GuideUtils
import com.google.gson.Gson
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.converter.GuideDay
import io.objectbox.Box
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The local store of guide events (the "vmx_db" store of BoxStoreHolder). The guide reads it as
 * days, each event clipped to the day it falls in.
 */
class AppDatabase private constructor(private val context: Context) {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    private fun box(): Box<VmxProgramEvent> {
        if (BoxStoreHolder.store.isClosed) BoxStoreHolder.open(context)
        return BoxStoreHolder.store.boxFor(VmxProgramEvent::class.java)
    }

    /** Replaces stored events by the given ones; a missing season is stored as noValue(). */
    fun saveEvents(events: List<VmxProgramEvent>) {
        events.forEach { if (it.seasonNumber == null) it.seasonNumber = noValue() }
        box().put(events)
        listeners.forEach { it() }
    }

    fun updateEvent(event: VmxProgramEvent) {
        box().put(event)
    }

    /** Clears the DVR mark of the event at that channel and start time, after its recording went. */
    fun clearDvrMark(channelId: Long, startTime: Long) {
        box().getAll().filter { it.channelId == channelId && it.originalStartTime == startTime }.forEach {
            it.hasDvr = false
            box().put(it)
        }
    }

    fun clearRecordings() {
        box().put(box().getAll().onEach { it.hasDvr = false })
    }

    fun clearAll() {
        box().removeAll()
    }

    fun close() {
        BoxStoreHolder.store.close()
    }

    /** The days of the guide window, built again from the store whenever new events are saved. */
    fun getGuideDays(): LiveData<ArrayList<GuideDay>> = object : LiveData<ArrayList<GuideDay>>() {
        private val listener = { postValue(buildDays()) }

        override fun onActive() {
            listeners.add(listener)
            value = buildDays()
        }

        override fun onInactive() {
            listeners.remove(listener)
        }
    }

    private fun buildDays(): ArrayList<GuideDay> {
        val events = box().getAll().sortedBy { it.startTime }
        val days = ArrayList<GuideDay>()
        for (i in 0 until GuideUtils.getWindowSize()) {
            val dayStart = GuideUtils.getDayStart(i)
            val dayEnd = GuideUtils.getDayStart(i + 1)
            val data = LinkedHashMap<Long, ArrayList<VmxProgramEvent>>()
            events.filter { it.startTime < dayEnd && it.endTime > dayStart }.forEach {
                data.getOrPut(it.channelId) { ArrayList() }.add(clip(it, dayStart, dayEnd))
            }
            days.add(GuideDay(dayStart, DateUtils.isToday(dayStart), data))
        }
        return days
    }

    private fun clip(event: VmxProgramEvent, dayStart: Long, dayEnd: Long): VmxProgramEvent {
        if (event.startTime >= dayStart && event.endTime <= dayEnd) return event
        return gson.fromJson(gson.toJson(event), VmxProgramEvent::class.java).apply {
            startTime = maxOf(startTime, dayStart)
            endTime = minOf(endTime, dayEnd)
            length = GuideUtils.minutesToPx(TimeUnit.MILLISECONDS.toMinutes(endTime - startTime).toInt())
        }
    }

    companion object {
        private val gson = Gson()
        private var instance: AppDatabase? = null

        @Synchronized
        fun getInstance(context: Context): AppDatabase =
            instance ?: AppDatabase(context.applicationContext).also { instance = it }

        /** Stored in place of a missing value. */
        fun noValue(): String = "-"
    }
}
