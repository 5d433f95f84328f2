/*
 * Robolectric tests for the main-thread coroutine dispatcher and the createHandler helper on
 * Looper. mainDispatcher queues work on the main looper. Its immediate form runs work in place
 * only when already on the main thread. A HandlerDispatcher over a looper that has quit throws
 * when asked to dispatch, and createHandler sets the asynchronous flag of the messages it sends to
 * match its argument.
 */
package app.mainthread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class MainThreadTest {
    @Test
    fun mainDispatcherPostsToTheMainLooperAndItsImmediateFormRunsInPlaceOnlyThere() {
        val main = mainDispatcher!!
        val ran = mutableListOf<Looper?>()
        main.dispatch(EmptyCoroutineContext, Runnable { ran += Looper.myLooper() })
        // dispatch only queues the task, so nothing runs until the main looper is idled.
        assertTrue(ran.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Looper.getMainLooper()), ran)
        assertTrue(main.isDispatchNeeded(EmptyCoroutineContext))
        assertFalse(main.immediate.isDispatchNeeded(EmptyCoroutineContext))
        var neededElsewhere = false
        // On a background thread even the immediate dispatcher reports that a dispatch is needed.
        thread { neededElsewhere = main.immediate.isDispatchNeeded(EmptyCoroutineContext) }.join()
        assertTrue(neededElsewhere)
    }

    @Test
    fun dispatchToAQuitLooperFails() {
        val worker = HandlerThread("worker").apply { start() }
        val dispatcher = HandlerDispatcher(Handler(worker.looper))
        worker.quit()
        // Posting to a looper that has quit fails, and the dispatcher reports that failure as
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { dispatcher.dispatch(EmptyCoroutineContext, Runnable {}) }
    }

    @Test
    fun createHandlerMarksMessagesAsynchronousOnlyWhenAsked() {
        for (async in listOf(true, false)) {
            val handler = Looper.getMainLooper().createHandler(async)
            val message = Message.obtain(handler, Runnable {})
            handler.sendMessage(message)
            // The flag is read after sending, because an asynchronous Handler marks each message
            // as it enqueues it.
            assertEquals(async, message.isAsynchronous)
            assertSame(Looper.getMainLooper(), handler.looper)
        }
    }
}
