package com.obsatec.mobile.tv

import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.job.DailyWorker
import java.util.concurrent.TimeUnit

/**
 * The application the manifest names. The backend URL comes from the "backend.url" system
 * property, so a run can point the app at any server; without it the app uses localhost. The
 * "app.logs" property turns the SDK's logging on.
 */
class PlayerApplication :
    BaseApplication(backendUrl(), java.lang.Boolean.getBoolean("app.logs"), 0, "1.0", 1),
    Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // The guide data is refreshed once a day; the first run starts at once.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "DailyWorker",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(DailyWorker::class.java, 1, TimeUnit.DAYS).build()
        )
    }

    // WorkManager initialises on first use with this configuration.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        fun backendUrl(): String = System.getProperty("backend.url", "http://localhost:8080")
    }
}
