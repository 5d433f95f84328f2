/*
 * Drives the login, sign-up and password recovery screens as a user would, and checks each request
 * against the server's records from AppTest. The login test checks the sent user id, the trimming
 * of spaces, the success flag and the device type. The second test checks field validation in the
 * sign-up and recovery screens, and that each screen finishes with RESULT_OK only on valid input.
 */
package com.obsatec.mobile.tv.activities

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import app.data.SessionManager.SessionState
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppTest

class LoginTest : AppTest() {
    /** Starts the app without a stored login, as a launcher does: the splash opens the login screen. */
    private fun openLogin(): LoginActivity {
        // The splash is built only for the intent it starts, and the login screen is built from
        // that intent.
        track(Robolectric.buildActivity(SplashActivity::class.java)).setup()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return track(Robolectric.buildActivity(LoginActivity::class.java, next)).setup().get()
    }

    private fun logIn(login: Activity, user: String, password: String) {
        // Counting the requests before the click makes the wait end on this call's request, so
        // each caller can read its own request as the last one.
        val sent = server.logins().size
        login.findViewById<EditText>(R.id.loginUserInput).setText(user)
        login.findViewById<EditText>(R.id.loginPasswordInput).setText(password)
        login.findViewById<Button>(R.id.loginButton).performClick()
        waitFor("the session request") { server.logins().size > sent }
    }

    @Test
    fun logInSendsTheTypedLoginToTheServer() {
        val login = openLogin()
        logIn(login, USER, "wrong")
        assertFalse(server.logins().last().success)
        // The refused answer is dropped by the expiry check; behind it the session would have failed.
        BaseApplication.getSession().setState(SessionState.FAILED)
        logIn(login, "", "")
        // Empty fields are still sent, as an empty user id, and the login fails.
        assertEquals("", server.logins().last().userId)
        assertFalse(server.logins().last().success)
        BaseApplication.getSession().setState(SessionState.FAILED)
        // Spaces around the user are trimmed before sending, so the server sees USER unchanged.
        logIn(login, " $USER ", PASSWORD)
        assertEquals(USER, server.logins().last().userId)
        assertTrue(server.logins().last().success)
        // The login request gives its device type as mobile.
        assertEquals("mobile", server.logins().last().deviceType)
        // The answer is dropped there too: the session stays started and the login screen stays.
        idle(500)
        assertEquals(SessionState.STARTED, BaseApplication.getSession().getState())
        assertFalse(login.isFinishing)
    }

    @Test
    fun signUpAndRecoverValidateTheirFields() {
        val login = openLogin()
        login.findViewById<Button>(R.id.signUpLink).performClick()
        val signUp = track(Robolectric.buildActivity(SignUpActivity::class.java,
            shadowOf(login).nextStartedActivityForResult.intent)).setup().get()
        val email = signUp.findViewById<EditText>(R.id.emailInput)
        val password = signUp.findViewById<EditText>(R.id.passwordInput)
        fun submit(e: String, p: String) {
            email.setText(e); password.setText(p)
            signUp.findViewById<Button>(R.id.signUpButton).performClick()
        }
        // Both fields fail: the email has nothing after @, and the password has only three
        // letters; a toast also reports the syntax error.
        submit("anna@", "abc")
        assertEquals(signUp.getString(R.string.email_error), email.error)
        assertEquals(signUp.getString(R.string.password_error), password.error)
        assertEquals(signUp.getString(R.string.login_toast_syntax_error), ShadowToast.getTextOfLatestToast())
        // The email now passes, but an 11-letter password is rejected as well, so the password
        // rule has an upper bound too.
        submit("new@example.com", "abcdefghijk")
        assertNull(email.error)
        assertEquals(signUp.getString(R.string.password_error), password.error)
        assertFalse(signUp.isFinishing)
        // Four letters pass, and the screen finishes with RESULT_OK.
        submit("new@example.com", "abcd")
        assertNull(password.error)
        assertTrue(signUp.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).resultCode)

        login.findViewById<Button>(R.id.recoverLink).performClick()
        val recover = track(Robolectric.buildActivity(RecoverPasswordActivity::class.java,
            shadowOf(login).nextStartedActivityForResult.intent)).setup().get()
        val recoverEmail = recover.findViewById<EditText>(R.id.emailInput)
        // An address without @ fails and keeps the recovery screen open.
        recoverEmail.setText("anna.example.com")
        recover.findViewById<Button>(R.id.recoverButton).performClick()
        assertEquals(recover.getString(R.string.email_error), recoverEmail.error)
        assertFalse(recover.isFinishing)
        // The test user's id passes the email check, and recovery finishes with RESULT_OK.
        recoverEmail.setText(USER)
        recover.findViewById<Button>(R.id.recoverButton).performClick()
        assertTrue(recover.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(recover).resultCode)
    }
}
