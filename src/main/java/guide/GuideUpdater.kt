/*
 * Runs synchronously on the calling thread. It reads the guide window, loads the channel list,
 * then fetches each channel's events one request after another, and saves them all in one call.
 */
package guide

import android.util.Log
import androidx.work.ListenableWorker
import app.database.AppDatabase
import app.lantevan.GuideUtils
import com.obsatec.streaming.BaseApplication

/**
 * Fetches the guide window's events of every channel from the backend into the local database.
 */
object GuideUpdater {
    private val TAG = GuideUpdater::class.simpleName

    fun update(): ListenableWorker.Result = try {
        val app = BaseApplication.getInstance()
        val api = app.getServiceComponent().apiService
        val start = GuideUtils.getWindowStart()
        val end = GuideUtils.getWindowEnd()
        // Any failing request or save aborts the whole update. Because the save comes after all
        // fetches, a failed fetch stores nothing.
        val events = api.getChannels().blockingGet().flatMap { api.getEpg(it.id, start, end).blockingGet().events }
        AppDatabase.getInstance(app).saveEvents(events)
        ListenableWorker.Result.success()
    } catch (e: Exception) {
        Log.e(TAG, "Guide update failed: $e")
        // Reports failure rather than retry, so WorkManager does not retry this run.
        ListenableWorker.Result.failure()
    }
}
