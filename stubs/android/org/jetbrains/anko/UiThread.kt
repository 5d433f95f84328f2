// Stand-in for Anko's Context.runOnUiThread (Anko is not served): runs the block at once when
// already on the main thread, else posts it to the main Looper.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
