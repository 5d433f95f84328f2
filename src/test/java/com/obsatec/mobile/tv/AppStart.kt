/*
 * Runs the app under Robolectric with native graphics and lets the looper run for about three
 * seconds. It then draws the window's decor view into a bitmap and lists the visible texts.
 * Without a user:password property, it follows a launcher's path: it builds the splash activity
 * and then whichever activity the splash started. With a login, AppTest's startLoggedIn opens the
 * main screen, and the optional tab is selected in the bottom navigation.
 */
package com.obsatec.mobile.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obsatec.mobile.tv.activities.SplashActivity
import com.obsatec.mobile.tv.viginet.R
import app.resources.ResourceIds
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.AppTest
import java.io.File

/**
 * The app's start (README): starts the backend stand-in and the app as a launcher does, then saves
 * a picture of the screen to target/start.png and prints the texts shown. With
 * -Dstart.user=<user>:<password> the login is stored and the main screen opens (behind the
 * session's expiry check); -Dstart.tab=guide|recordings|settings opens that tab.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        // limit = 2 keeps any colon inside the password; an empty or colon-less value gives fewer
        // than two parts and takes the launcher path.
        val login = System.getProperty("start.user", "").split(":", limit = 2)
        val activity: Activity = if (login.size < 2) {
            track(Robolectric.buildActivity(SplashActivity::class.java)).setup()
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            track(Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)).setup().get()
        } else {
            startLoggedIn(login[0], login[1]).also { main ->
                val tabs = mapOf("guide" to R.id.navigation_guide, "recordings" to R.id.navigation_recordings, "settings" to R.id.navigation_settings)
                // An unknown or missing tab name finds no id and leaves the default tab selected.
                tabs[System.getProperty("start.tab")]?.let { main.findViewById<BottomNavigationView>(ResourceIds.mNavigationView).selectedItemId = it }
            }
        }
        // Thirty idles of 100 ms each give the screen 3 s to load before it is drawn.
        repeat(30) { idle(100) }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.simpleName}, picture: ${file.absolutePath}")
        texts(root).forEach { println("  $it") }
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, children included.
     * Edit fields print as [hint] text, and other text views print only when their text is not
     * blank.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("[${view.hint ?: ""}] ${view.text}")
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
