/*
 * Signs a user in through the application's shared session and turns the outcome into either a
 * published session or an error event. login sets the credentials on the session and starts the
 * session call. A successful reply triggers a channel fetch, may store the credentials and is
 * published on session. A rejected login goes to reportError instead. A thrown error publishes a
 * failed SessionResponse on session.
 */
package app.dvr

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.data.AppPreferences
import app.lantevan.setOrPost
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.SessionResponse
import com.obsatec.streaming.player.StreamingSdk

class AuthViewModel : EventViewModel() {
    private val sessionData by lazy { MutableLiveData<SessionResponse>() }

    val session: LiveData<SessionResponse>
        get() = sessionData

    /**
     * A thrown call error reaches observers through session as an unsuccessful response with code
     * 9000, while a rejected login reaches them only through reportError.
     */
    private fun handleResponseError(e: Throwable?) {
        Log.e(TAG, "Error making a call: $e")
        sessionData.setOrPost(SessionResponse(false, 9000))
    }

    private fun handleAuthResponse(res: SessionResponse, username: String?, password: String?) {
        if (res.success) {
            Log.d(TAG, "Authentication successful")
            StreamingSdk.fetchChannelsIfNeeded()
            // Credentials are stored only when a password was given, so a login with a null
            // password leaves saved credentials unchanged.
            if (password != null) { AppPreferences.setCredentials(username, password) }
            sessionData.setOrPost(res)
        } else {
            Log.e(TAG, "Authentication failed")
            reportError(ErrorEvent(res.errorCode, res.message))
        }
    }

    /**
     * The last argument is true exactly when a password is present, and passing disposables ties
     * the call's subscription to this view model.
     */
    fun login(username: String?, password: String?) {
        BaseApplication.getSession()
                .setCredentials(username, password)
                .makeSessionCall({ response ->
                    handleAuthResponse(response, username, password) },
                    ::handleResponseError,
                    disposables,
                    password != null)
    }

    companion object {
        private val TAG = AuthViewModel::class.simpleName
    }
}
