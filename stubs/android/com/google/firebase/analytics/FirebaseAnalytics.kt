// Stand-in for Firebase Analytics (the Firebase service can't be had here): one instance per
// process that sends and keeps nothing, but for its app instance id.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseAnalytics private constructor() {

    private val instanceId = Task(UUID.randomUUID().toString())

    /** An id for this app instance, kept for the process; the task is already complete. */
    val appInstanceId: Task<String>
        get() = instanceId

    fun setUserId(id: String?) {
    }

    fun setDefaultEventParameters(params: Bundle?) {
    }

    fun logEvent(name: String, params: Bundle?) {
    }

    companion object {
        internal val processInstance = FirebaseAnalytics()

        /** The process's instance (the context is not needed: nothing is stored or sent). */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = processInstance
    }
}
