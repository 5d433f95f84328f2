/*
 * Builds the main-thread coroutine dispatcher from a main-looper Handler. It prefers an
 * asynchronous Handler, whose messages are not held back by synchronization barriers, and falls
 * back to a plain Handler where none can be made.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.annotation.VisibleForTesting

@Volatile
private var choreographer: Choreographer? = null

@JvmField
val mainDispatcher: MainDispatcher? = try {
    // Any Throwable thrown while the dispatcher is being created leaves it null.
    HandlerDispatcher(Looper.getMainLooper().createHandler(true))
} catch (e: Throwable) {
    null
}

@VisibleForTesting
fun Looper.createHandler(
    async: Boolean
): Handler {
    val api = Build.VERSION.SDK_INT
    // A plain Handler is used when async is false or the API level is below 16.
    return if (!async || api < Build.VERSION_CODES.JELLY_BEAN) {
        Handler(this)
    } else if (api >= Build.VERSION_CODES.P) {
        Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, this) as Handler
    } else {
        // the async constructor is hidden before API 28, so it is looked up reflectively
        try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java, Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
                .newInstance(this, null, true)
        } catch (e: NoSuchMethodException) {
            // If the hidden constructor is missing, the Handler posts ordinary synchronous
            // messages.
            Handler(this)
        }
    }
}
