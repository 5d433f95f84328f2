// Stand-in for Firebase Analytics' Kotlin extension (the Firebase service can't be had here):
// Firebase.analytics is the process's analytics instance.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.processInstance
