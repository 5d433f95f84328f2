/*
 * Startup screen with no layout of its own: on creation it decides from stored preferences whether
 * a user is logged in, then starts MainActivity or LoginActivity. It then finishes itself, so Back
 * from the next screen does not return here.
 */
package com.obsatec.mobile.tv.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.data.AppPreferences
import com.obsatec.streaming.BaseApplication
import base.BaseActivity

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openNextScreen(isLoggedIn())
    }

    /**
     * Only a non-empty stored user name counts as logged in; the stored password is not checked
     * here.
     */
    private fun isLoggedIn(): Boolean {
        return !TextUtils.isEmpty(AppPreferences.userName)
    }

    private fun openNextScreen(isLoggedIn: Boolean) {

        var intent: Intent
        if (isLoggedIn) {
                // Stored credentials are loaded into the process-wide session before MainActivity
                // is started.
                BaseApplication.getSession().setCredentials(AppPreferences.userName, AppPreferences.userPassword)
            intent = Intent(this, MainActivity::class.java)
        } else {
            intent = Intent(this, LoginActivity::class.java)
        }

        startActivity(intent)
        finish()
    }

    override fun setNetworkAvailable(connected: Boolean) {

    }
}
