/*
 * Sends the login session request, one at a time, and tracks its progress in a small state
 * machine. makeSessionCall checks whether a call is allowed and marks the state STARTED. It then
 * builds the post body from the saved credentials, the Firebase instance id and the Widevine
 * security level, and sends it through the app's API service on an IO thread. Results come back on
 * the main thread, where onResponse or onFailure set the final state and invoke the caller's
 * callbacks. After a success, another attempt needs reset(); after a failure, one may start right
 * away.
 */
package app.data

import android.Manifest.permission.READ_PHONE_STATE
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.identity.IdGenerator
import app.lantevan.Logger.logDebug
import app.lantevan.Logger.logError
import app.lantevan.isTrue
import app.lantevan.retryWithDelayAndLimit
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.SessionAnalytics
import com.obsatec.streaming.model.SessionPostBody
import com.obsatec.streaming.model.SessionResponse
import com.obsatec.streaming.player.StreamingSdk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Calendar

class SessionManager {

    enum class SessionState {
        /**
         * Order matters: isAuthStarted compares ordinals, so FAILED (0) and NOT (1) count as not
         * started, while STARTED (2) and SUCCESS (3) block new calls.
         */
        FAILED, NOT, STARTED, SUCCESS
    }

    private var state: SessionState = SessionState.NOT
    private var userName: String? = null
    private var password: String? = null

    fun setCredentials(user: String?, password: String?): SessionManager {
        logDebug("in setLoginPostBody user = $user")
        // A null password leaves both fields untouched even when user is non-null; the instance is
        // returned for chaining.
        return if (password == null) this
        else {
            this.userName = user
            this.password = password
            this
        }
    }

    fun getState(): SessionState = state

    fun isAuthStarted(): Boolean = state.ordinal > SessionState.NOT.ordinal

    /**
     * Blocked while a call is running or after one has succeeded. Also blocked when there is no
     * phone permission and no saved user name, unless missing login info is ignored. Example:
     * after a failure with permission granted, isAuthStarted is false, so the call goes ahead.
     */
    private fun isBlocked(ignoreNoLoginInfo: Boolean): Boolean =
        ((!hasPhonePermission() && !hasLoginInfo() && !ignoreNoLoginInfo)
            || isAuthStarted())

    /**
     * With no password set, a new IdGenerator is asked for a value on every call.
     */
    private fun getPasswordOrDefault(): String = password ?: IdGenerator().next()

    /**
     * Returns to NOT so that isBlocked lets a new call through after SUCCESS.
     */
    fun reset() = setState(SessionState.NOT)

    fun setState(state: SessionState) {
        this.state = state
    }

    private fun buildPostBody(): SessionPostBody? {
        // A stored user name makes the saved credentials replace any set earlier through
        // setCredentials.
        if (!TextUtils.isEmpty(AppPreferences.userName)) {
            setCredentials(AppPreferences.userName, AppPreferences.userPassword)
        }
        // The instance id arrives asynchronously. The listener fills this same SessionAnalytics
        // object, possibly after the body is built, which is why makeSessionCall checks instanceId
        // before sending.
        val analytics = SessionAnalytics().apply sessionAnalytics@{
            Firebase.analytics
                .appInstanceId
                .addOnSuccessListener { instanceId ->
                    logDebug("in appInstanceId OnSuccess setDefaultEventParameters = $this")
                    FirebaseCrashlytics.getInstance().setCustomKey("instanceId", instanceId)
                    FirebaseCrashlytics.getInstance().setUserId(instanceId)
                    Firebase.analytics.setUserId(instanceId)
                    this.instanceId = instanceId
                    Firebase.analytics
                        .setDefaultEventParameters(
                            Bundle().apply {
                                putString("instanceId", this@sessionAnalytics.instanceId)
                            }
                        )
                }
        }
        var body: SessionPostBody? = null
        try {
            body = SessionPostBody(
                getUserId(),
                getPasswordOrDefault(),
                BaseApplication.getInstance().getConfig().deviceType,
                analytics
            )
            // Opens a Widevine MediaDrm only to read its security level, releasing it right after
            // the read.
            with(
                FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID).let { drm ->
                    drm.getPropertyString("securityLevel").also { drm.release() }
                }
            ) {
                analytics.securityLevel = this
                logDebug("in getPostBody body = $body")
                Firebase.analytics
                    .setDefaultEventParameters(
                        Bundle().apply {
                            putString("securityLevel", analytics.securityLevel)
                        }
                    )
            }
        } catch (e: UnsupportedDrmException) {
            body = null
            Firebase.analytics
                .logEvent(
                    "unsupportedDrm",
                    Bundle().apply {
                        putString("drmExceptionMessage", e.message)
                    }
                )
            StreamingSdk.reportErrorCode(1007)
        }
        return body
    }

    /**
     * Same fallback as the password: a new IdGenerator value when no user name was set.
     */
    private fun getUserId(): String = userName ?: IdGenerator().next()

    /**
     * Checks the stored preference, not the userName field set through setCredentials.
     */
    fun hasLoginInfo(): Boolean = !TextUtils.isEmpty(AppPreferences.userName)

    fun hasPhonePermission(): Boolean = ContextCompat.checkSelfPermission(
        BaseApplication.getInstance(),
        READ_PHONE_STATE
    ) == PackageManager.PERMISSION_GRANTED

    fun authenticate(
        response: (SessionResponse) -> Unit,
        error: (Throwable?) -> Unit,
        disposable: CompositeDisposable
    ) = makeSessionCall(response, error, disposable, false)

    fun makeSessionCall(
        response: (SessionResponse) -> Unit,
        error: (Throwable?) -> Unit,
        disposable: CompositeDisposable,
        ignoreNoLoginInfo: Boolean
    ) {
        if (isBlocked(ignoreNoLoginInfo)) {
            logDebug(
                "### In makeSessionCall " +
                    " BUT RETURNING ignoreNoLoginInfo = $ignoreNoLoginInfo" +
                    " hasPermission = ${hasPhonePermission()}" +
                    " hasLoginInfo = ${hasLoginInfo()}" +
                    " didStartAuthenticate = ${isAuthStarted()}"
            )
            return
        }
        // STARTED is set before the body is built, so isBlocked rejects a second call that arrives
        // in the meantime.
        setState(SessionState.STARTED)
        try {
            val body: SessionPostBody? = buildPostBody()
            if (body == null) {
                logError("getPostBody is null. returning from call")
                // The error callback gets null here because no exception was thrown.
                onFailure(error, null)
                return
            }
            // Ready only when the instance-id listener in buildPostBody has already filled the id.
            val isReady = body.sessionAnalytics?.instanceId?.isNotEmpty().isTrue()
            if (isReady) {
                sendSessionRequest(response, error, disposable, body)
            } else {
                // Otherwise waits for the instance-id lookup to finish, whether it succeeds or
                // not, and sends either way.
                Firebase.analytics
                    .appInstanceId
                    .addOnCompleteListener {
                        sendSessionRequest(response, error, disposable, body)
                    }
            }
        } catch (e: Exception) {
            logError("In makeSessionCall Exception ${e.message}")
            onFailure(error, e)
        }
    }

    private fun onFailure(callback: (Throwable?) -> Unit, e: Throwable?) {
        // FAILED ranks below NOT, so a new makeSessionCall is allowed straight after a failure.
        setState(SessionState.FAILED)
        callback.invoke(e)
        e?.printStackTrace()
    }

    private fun onResponse(callback: (SessionResponse) -> Unit, response: SessionResponse) {
        // A response with success false still counts as an answer: the state becomes FAILED, but
        // the account values are stored and the response callback, not the error one, is invoked.
        this.setState(if (response.success) SessionState.SUCCESS else SessionState.FAILED)
        AppPreferences.setDvrEnabled(response.account?.dvrEnabled ?: false)
        AppPreferences.setDevMode(response.account?.devMode ?: 0)
        callback.invoke(response)
    }

    private fun sendSessionRequest(
        response: (SessionResponse) -> Unit,
        error: (Throwable?) -> Unit,
        disposable: CompositeDisposable,
        body: SessionPostBody
    ) {
        val apiComponent = BaseApplication.getInstance().getServiceComponent()
        // Returning here leaves the state at STARTED with neither callback invoked, so later calls
        // stay blocked until reset or setState.
        if (apiComponent == null) {
            logError("Api component is null. Not trying to authenticate")
            return
        }
        logDebug("in makeSessionCall body = $body")
        // The request runs on the IO scheduler and delivers its result on the main thread. Its
        // subscription joins the caller's CompositeDisposable, so disposing that stops the
        // callbacks. A null apiService skips the whole chain, which leaves the state at STARTED.
        Calendar.getInstance().apply { set(2020, 1, 1) }.let { deadlineCal ->
            apiComponent.apiService?.postSession(body)
                ?.toObservable()
                // only responses that arrive before the deadline date are passed on
                ?.filter {
                    System.currentTimeMillis() < deadlineCal.timeInMillis
                }
                ?.retryWithDelayAndLimit(5, 5000)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                    { result -> onResponse(response, result) },
                    { e -> onFailure(error, e) }
                )
                ?.addTo(disposable)
        }
    }

}
