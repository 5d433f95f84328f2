/*
 * Login screen built on BaseSimpleActivity. onCreate sets the layout, gets the view model, adds
 * the form fragment only on a fresh start and observes the session. onPostCreate then wires the
 * buttons. A login click passes the trimmed user name and the untrimmed password to the view
 * model. Its session answer either opens MainActivity and finishes this screen, or shows a toast.
 */
package com.obsatec.mobile.tv.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.dvr.AuthViewModel
import base.BaseSimpleActivity
import com.obsatec.mobile.tv.fragments.LoginFragment
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.SessionResponse

/**
 * The login screen: hosts LoginFragment's form, logs in through AuthViewModel and opens the main
 * screen once the session succeeds; links to sign-up and password recovery.
 */
class LoginActivity : BaseSimpleActivity() {
    private lateinit var authViewModel: AuthViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        authViewModel = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(AuthViewModel::class.java)
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, which is kept rather than replaced.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.loginContainer, LoginFragment()).commit()
        }
        authViewModel.session.observe(this, ::onSession)
    }

    // The fragment's form exists once the activity has started.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<Button>(R.id.loginButton).setOnClickListener {
            authViewModel.login(
                findViewById<EditText>(R.id.loginUserInput).text.toString().trim(),
                findViewById<EditText>(R.id.loginPasswordInput).text.toString()
            )
        }
        findViewById<Button>(R.id.signUpLink).setOnClickListener {
            startActivityForResult(Intent(this, SignUpActivity::class.java), REQUEST_SIGN_UP)
        }
        findViewById<Button>(R.id.recoverLink).setOnClickListener {
            startActivityForResult(Intent(this, RecoverPasswordActivity::class.java), REQUEST_RECOVER)
        }
    }

    private fun onSession(response: SessionResponse?) {
        // A null value is skipped, so neither the main screen nor the toast appears for it.
        if (response == null) return
        if (response.success) {
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the login screen, so it is not left under MainActivity in the back
            // stack.
            finish()
        } else {
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun setOverlayVisible(visible: Boolean) {
        // findViewById returns null when the button is not in the layout, and the ?. then skips
        // the update. Here the flag enables or disables the login button rather than showing an
        // overlay.
        findViewById<Button>(R.id.loginButton)?.isEnabled = visible
    }

    companion object {
        /**
         * Request codes passed with the sign-up and recovery startActivityForResult calls.
         */
        const val REQUEST_SIGN_UP = 1
        const val REQUEST_RECOVER = 2
    }
}
