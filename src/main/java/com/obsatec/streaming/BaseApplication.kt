/*
 * Application subclass that serves as a process-wide singleton: the init block stores the
 * instance, so static accessors can reach the session, config and Dagger service component.
 * onCreate sets up storage, dependency injection and analytics in a fixed order. The live URL is
 * built before the service component that receives it, and the rooted flag is computed before it
 * goes into the default analytics parameters. The class also observes the process lifecycle to
 * track whether the app is in the foreground.
 */
package com.obsatec.streaming

import di.DaggerServiceComponent
import di.AppComponent
import di.ContextModule
import di.DaggerAppComponent
import di.LiveUrlModule
import di.ServiceComponent
import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.data.AppPreferences
import app.data.BoxStoreHolder
import app.data.SessionManager
import app.lantevan.Logger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.google.firebase.ktx.Firebase
import com.google.firebase.installations.FirebaseInstallations
import io.objectbox.BoxStore
import java.io.File
import app.database.AppDatabase

open class BaseApplication(
    baseUrl: String,
    debug: Boolean,
    playerType: Int,
    versionName: String,
    versionCode: Int
) : Application(), LifecycleEventObserver {

    companion object {
        private var instance: BaseApplication? = null
        private const val FIRE_TV_FEATURE = "amazon.hardware.fire_tv"
        private const val ANDROID_TV_FEATURE = "com.google.android.tv.installed"

        @JvmStatic
        fun getInstance(): BaseApplication {
            // Throws NullPointerException if called before any BaseApplication has been
            // constructed.
            return instance!!
        }

        fun getSession(): SessionManager {
            return getInstance().session
        }
    }

    private lateinit var appComponent: AppComponent
    private lateinit var serviceComponent: ServiceComponent
    private lateinit var database: AppDatabase
private var liveUrl: String = ""

    private val config = AppConfig(baseUrl, debug, playerType, versionName, versionCode)
    /**
     * One session lives for the whole process; SplashActivity sets credentials on it through
     * getSession.
     */
    var session: SessionManager = SessionManager()
        get() {
            if(field == null) {
                field = SessionManager()
            }

            return field
        }
        private set
    var isForeground = true
        private set


    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        Logger.logDebug("on BaseApplication ON_CREATE")
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // A stored last app version of 0 is treated as a first run, and any files under the
        // relative path objectbox are deleted before BoxStoreHolder opens the store.
        if (AppPreferences.getLastAppVersion() == 0) {
            BoxStore.deleteAllFiles(File("objectbox"))
        }

        FirebaseInstallations.getInstance().id

        appComponent = DaggerAppComponent.builder().contextModule(ContextModule(this)).build()

        database = AppDatabase.getInstance(this)

        // For example, a backendUrl of X gives X/live/, which LiveUrlModule passes into the
        // service component built two lines later.
        liveUrl = config.backendUrl+"/live/"
        BoxStoreHolder.open(this)
        serviceComponent = DaggerServiceComponent.builder().contextModule(ContextModule(this)).liveUrlModule(LiveUrlModule(liveUrl)).build()

        // This must run before the analytics bundle is built, because that bundle reads
        // config.isRooted.
        config.isRooted = CommonUtils.isRooted(this)

        val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics
        val bundle = Bundle()
        bundle.putString("deviceBrand", Build.BRAND)
        bundle.putString("deviceManufacturer", Build.MANUFACTURER)
        bundle.putString("deviceModel", Build.MODEL)
        bundle.putString("deviceHardware", Build.HARDWARE)
        bundle.putString("appVersion", config.versionName)
        bundle.putInt("appBuildCode", config.versionCode)
        bundle.putBoolean("isRooted", config.isRooted)
        // These device and build values are attached to every analytics event logged from now on.
        firebaseAnalytics.setDefaultEventParameters(bundle)
    }

    /**
     * Only valid after onCreate; before then the lateinit field throws
     * UninitializedPropertyAccessException.
     */
    fun getServiceComponent(): ServiceComponent {
        return serviceComponent
    }

    fun getConfig(): AppConfig {
        return config
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP after the
     * last one stops, so isForeground describes the whole app, not one screen.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {

        when(event) {
            Lifecycle.Event.ON_START -> {
                isForeground = true
            }
            Lifecycle.Event.ON_STOP -> {
                isForeground = false
            }
            else -> {
            }
        }
    }

    /**
     * Holds the build values passed to the BaseApplication constructor, plus the rooted flag
     * filled in during onCreate.
     */
    class AppConfig(val backendUrl: String, val isDebug: Boolean, val playerType: Int, val versionName:String, val versionCode: Int) {

        var isRooted = false

        /** The kind of device, sent with the session request. */
        val deviceType: String
            get() = with(getInstance().packageManager) {
                when {
                    hasSystemFeature(FIRE_TV_FEATURE) -> "firetv"
                    hasSystemFeature(ANDROID_TV_FEATURE) -> "androidtv"
                    else -> "mobile"
                }
            }
    }
}
