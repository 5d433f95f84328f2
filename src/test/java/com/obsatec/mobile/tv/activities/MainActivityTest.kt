/*
 * Robolectric tests of MainActivity that check three things: bottom-bar tab switching and the back
 * path from a nested screen to settings, then home, then exit; the accelerometer listener added at
 * setup and removed at destroy; and the no-network overlay with its Wi-Fi settings and exit
 * buttons. Each test drives the activity through view clicks or lifecycle calls, waits with idle,
 * then checks the visible fragment tag or the changed state.
 */
package com.obsatec.mobile.tv.activities

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import app.resources.ResourceIds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatec.mobile.tv.viginet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import testing.AppTest

class MainActivityTest : AppTest() {
    private fun visible(main: MainActivity, tag: String) = MainActivity.isFragmentVisible(main, tag)

    @Test
    fun bottomBarSwitchesTabsAndBackGoesToTheParentThenHomeThenCloses() {
        val main = startLoggedIn()
        val bar = main.findViewById<BottomNavigationView>(ResourceIds.mNavigationView)
        // Each bottom-bar item must show its own tab's fragment, checked by tag after each click.
        for ((item, tag) in listOf(R.id.navigation_guide to MainActivity.FRAGMENT_TAG_GUIDE,
            R.id.navigation_recordings to MainActivity.FRAGMENT_TAG_DVR, R.id.navigation_settings to MainActivity.FRAGMENT_TAG_SETTINGS)) {
            main.findViewById<View>(item).performClick()
            idle(100)
            assertTrue(tag, visible(main, tag))
        }
        // The captions button opens the language screen from settings, and back returns to
        // settings, not home.
        main.findViewById<FrameLayout>(ResourceIds.captionsButton).performClick()
        assertTrue(visible(main, MainActivity.FRAGMENT_TAG_SELECT_LANGUAGE))
        main.onBackPressed()
        assertTrue(visible(main, MainActivity.FRAGMENT_TAG_SETTINGS))
        // A back press from a tab other than home selects the home item, and a back press from
        // home finishes the activity.
        main.onBackPressed()
        idle(100)
        assertEquals(R.id.navigation_home, bar.selectedItemId)
        assertTrue(visible(main, MainActivity.FRAGMENT_TAG_HOME))
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theOrientationListenerStopsWhenTheScreenIsDestroyed() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        // One accelerometer is added before setup so the activity has a sensor to listen on; the
        // count of 1 means exactly one listener.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, sensors.listeners.size)
        main.pause().stop().destroy()
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun losingTheNetworkShowsTheOverlayWithWifiSettingsAndExit() {
        val main = startLoggedIn()
        val overlay = main.findViewById<View>(ResourceIds.noConnectionView)
        // The overlay starts gone while the network is up.
        assertEquals(View.GONE, overlay.visibility)
        val connectivity = shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork!!
        // Marks the default network inactive and tells every registered callback it was lost, as a
        // real disconnect would.
        connectivity.setDefaultNetworkActive(false)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        idle(100)
        assertEquals(View.VISIBLE, overlay.visibility)
        main.findViewById<View>(ResourceIds.wifiSettingsButton).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).nextStartedActivity.action)
        main.findViewById<View>(ResourceIds.exitButton).performClick()
        assertTrue(main.isFinishing)
    }
}
