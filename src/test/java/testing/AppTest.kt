/*
 * Base for Robolectric tests that run the real app against a BackendServer started once per test
 * class, with its base URL published through a system property. Before each test, setUp syncs the
 * framework clock with real time, installs the audio decoder and fakes the device's memory.
 * Activities registered with track are torn down in reverse after each test, along with the
 * streaming SDK, preferences, cast context and ObjectBox files. waitFor and idle step the main
 * looper in 100 ms slices, and startLoggedIn chains them to reach a MainActivity with channels
 * loaded.
 */
package testing

import android.os.Looper
import app.data.AppPreferences
import backend.BackendServer
import com.google.android.gms.cast.framework.CastContext
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.activities.SplashActivity
import com.obsatec.streaming.BaseApplication
import app.data.SessionManager
import com.obsatec.streaming.player.StreamingSdk
import io.objectbox.BoxStore
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import repository.ServiceLocator
import java.io.File
import java.time.Duration

/**
 * Runs the app against the backend stand-in, which the "backend.url" property points it at.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    companion object {
        const val USER = "anna@example.com"
        const val PASSWORD = "tv1234"
        lateinit var server: BackendServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = BackendServer.start()
            System.setProperty("backend.url", server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    private val activities = ArrayList<ActivityController<*>>()

    @org.junit.Before
    fun setUp() {
        if (java.lang.Boolean.getBoolean("app.logs")) org.robolectric.shadows.ShadowLog.stream = System.out
        // The framework's clock starts near 1970 under Robolectric; the app and the backend read the real one.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        Decoders.installAudio()
        // Reports 4 GiB total and 1 GiB available memory (4 shl 30 and 1 shl 30 bytes).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager::class.java))
            .setMemoryInfo(android.app.ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 })
    }

    @After
    fun resetApp() {
        // Reversed so later activities, such as MainActivity after the splash screen, are
        // destroyed before the ones that launched them.
        activities.reversed().forEach { it.pause().stop().destroy() }
        StreamingSdk.destroy()
        StreamingSdk.getEventBus().clear()
        AppPreferences.clearAll()
        CastContext.reset()
        // Removes the store files under the relative "objectbox" directory so the next test starts
        // with an empty database.
        BoxStore.deleteAllFiles(File("objectbox"))
    }

    /** Runs the main looper until the condition holds. */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        // The deadline is wall-clock time, while each loop also advances the looper's virtual
        // clock by 100 ms, so virtual time runs well ahead of the timeout.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idle(100)
        }
    }

    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The short real sleep gives other threads time to run between looper steps.
        Thread.sleep(10)
    }

    fun <T : android.app.Activity> track(controller: ActivityController<T>): ActivityController<T> =
        controller.also { activities.add(it) }

    /**
     * Starts the app as a launcher does, with the login stored. The session's answer is dropped
     * by the app's expiry check, so the session is then taken as a success and the channels load.
     */
    fun startLoggedIn(user: String = USER, password: String = PASSWORD): MainActivity {
        AppPreferences.setCredentials(user, password)
        track(Robolectric.buildActivity(SplashActivity::class.java)).setup()
        // The intent the splash screen started, handed to buildActivity so MainActivity opens with
        // it.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val main = track(Robolectric.buildActivity(MainActivity::class.java, next)).setup().get()
        waitFor("the session request") { server.logins().any { it.userId == user } }
        BaseApplication.getSession().setState(SessionManager.SessionState.SUCCESS)
        StreamingSdk.fetchChannelsIfNeeded()
        waitFor("the channels") { ServiceLocator.getInstance().hasChannels() }
        return main
    }
}
