// Stand-in for Firebase Analytics (the Firebase service can't be had here): one instance per
// process that sends nothing; it keeps the user id, the default event parameters and the last
// logged events in memory, where tests can read them.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseAnalytics private constructor() {

    /** A logged event: its name and its parameters merged over the default parameters. */
    class LoggedEvent(val name: String, val params: Bundle)

    private val instanceId = Task(UUID.randomUUID().toString())
    private val events = ArrayDeque<LoggedEvent>()
    private val defaults = Bundle()
    private var currentUserId: String? = null

    /** An id for this app instance, kept for the process; the task is already complete. */
    val appInstanceId: Task<String>
        get() = instanceId

    @Synchronized
    fun setUserId(id: String?) {
        currentUserId = id
    }

    /** Merged into the defaults; null clears them. */
    @Synchronized
    fun setDefaultEventParameters(params: Bundle?) {
        if (params == null) defaults.clear() else defaults.putAll(params)
    }

    /** Kept in memory (the last MAX_EVENTS); nothing is sent. */
    @Synchronized
    fun logEvent(name: String, params: Bundle?) {
        val all = Bundle(defaults)
        if (params != null) all.putAll(params)
        events.addLast(LoggedEvent(name, all))
        while (events.size > MAX_EVENTS) events.removeFirst()
    }

    /** Test hook: the user id last set. */
    @Synchronized
    fun getUserId(): String? = currentUserId

    /** Test hook: the events logged so far, oldest first. */
    @Synchronized
    fun getLoggedEvents(): List<LoggedEvent> = events.toList()

    companion object {
        private const val MAX_EVENTS = 100

        internal val processInstance = FirebaseAnalytics()

        /** The process's instance (the context is not needed: nothing is stored or sent). */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = processInstance
    }
}
