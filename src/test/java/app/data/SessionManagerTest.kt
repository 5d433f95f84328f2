/*
 * One test walks the session through its states. authenticate() runs the session with empty
 * callbacks, idles 300 ms and waits until the test server has seen the expected number of logins.
 * The test covers: no login without a permission or credentials; a login with the device id once
 * READ_PHONE_STATE is granted; no second login while started; a new login with saved credentials
 * after FAILED; and reset() back to NOT.
 */
package app.data

import android.Manifest.permission.READ_PHONE_STATE
import app.data.SessionManager.SessionState
import app.identity.IdGenerator
import com.obsatec.streaming.BaseApplication
import io.reactivex.disposables.CompositeDisposable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppTest

class SessionManagerTest : AppTest() {
    @Test
    fun aSessionIsSentOnlyWithAPermissionOrALoginAndNeverTwice() {
        val session = BaseApplication.getSession()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        fun authenticate(expected: Int) {
            session.authenticate({}, {}, CompositeDisposable())
            idle(300)
            waitFor("$expected session requests") { server.logins().size == expected }
        }
        authenticate(0)
        assertEquals(SessionState.NOT, session.getState())

        // With the phone permission, the device id logs in as user and password.
        app.grantPermissions(READ_PHONE_STATE)
        authenticate(1)
        assertEquals(SessionState.STARTED, session.getState())
        // A new generator's next() must give the same id the session sent.
        val id = IdGenerator().next()
        assertEquals(BackendLogin(id, true), server.logins()[0].let { BackendLogin(it.userId, it.success) })
        // Still one login: a started session does not log in again.
        authenticate(1)

        app.denyPermissions(READ_PHONE_STATE)
        AppPreferences.setCredentials(USER, PASSWORD)
        // FAILED lets the next authenticate() try again, now with the saved user.
        session.setState(SessionState.FAILED)
        authenticate(2)
        assertEquals(USER, server.logins()[1].userId)
        session.reset()
        assertEquals(SessionState.NOT, session.getState())
    }

    /**
     * Pairs user and success so one assertEquals checks both.
     */
    private data class BackendLogin(val user: String?, val success: Boolean)
}
