package app.util

import android.content.res.Resources

object ScreenUtils {
    /** The full screen height in pixels. */
    fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
}
