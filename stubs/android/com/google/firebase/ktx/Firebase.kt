// Stand-in for Firebase's Kotlin entry object (the Firebase services can't be had here): the
// receiver of extension properties such as Firebase.analytics.
package com.google.firebase.ktx

object Firebase
