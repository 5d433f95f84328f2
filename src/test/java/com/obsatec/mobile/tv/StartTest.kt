/*
 * Checks SplashActivity's routing. With no stored credentials it starts LoginActivity; once
 * AppPreferences holds credentials it starts MainActivity. It finishes itself in both cases. The
 * started intents are read from Robolectric's application shadow, and the @After method clears the
 * preferences so the stored login cannot reach other tests.
 */
package com.obsatec.mobile.tv

import android.content.Intent
import app.data.AppPreferences
import com.obsatec.mobile.tv.activities.LoginActivity
import com.obsatec.mobile.tv.activities.MainActivity
import com.obsatec.mobile.tv.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashSendsAStoredUserToMainAndAnyoneElseToLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // nextStartedActivity removes the intent from the shadow's queue, so the second read sees
        // only the start made by the second splash.
        val next: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(true, splash.isFinishing)

        AppPreferences.setCredentials("anna@example.com", "tv1234")
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(true, again.isFinishing)
    }

    @After
    fun forgetLogin() = AppPreferences.clearAll()
}
