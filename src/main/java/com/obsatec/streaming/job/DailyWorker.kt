/*
 * WorkManager job that runs the guide data update on WorkManager's background thread. It returns
 * GuideUpdater's result unchanged, so that result decides whether the run is recorded as success,
 * failure or retry.
 */
package com.obsatec.streaming.job

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import guide.GuideUpdater

class DailyWorker(appContext: Context, workerParams: WorkerParameters):
    Worker(appContext, workerParams) {
    companion object {
        val TAG = DailyWorker::class.simpleName
    }
    override fun doWork(): Result {
        return runGuideUpdate()
    }

    private fun runGuideUpdate():Result {
        Log.d(TAG, "Update guide data task in progress")
        return GuideUpdater.update()
    }
}
