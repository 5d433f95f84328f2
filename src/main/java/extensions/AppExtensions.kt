package extensions

import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase

/**
 * The receiver is not used; every read returns FirebaseApp.getInstance().
 */
val Firebase.app : FirebaseApp get() {
    return FirebaseApp.getInstance()
}
