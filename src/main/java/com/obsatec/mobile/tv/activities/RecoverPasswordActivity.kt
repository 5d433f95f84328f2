/*
 * Shows an email form for password recovery. Submitting checks the address: when it is well formed
 * the screen finishes with RESULT_OK; otherwise the field is marked and a toast appears. The back
 * button finishes without setting a result, so the caller receives RESULT_CANCELED.
 */
package com.obsatec.mobile.tv.activities

import android.app.Activity
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import base.BaseSimpleActivity
import com.obsatec.mobile.tv.viginet.R
import app.resources.ResourceIds

class RecoverPasswordActivity : BaseSimpleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recover_password)
        findViewById<ImageButton>(ResourceIds.backButton).setOnClickListener(::onBackClick)
        findViewById<Button>(ResourceIds.recoverButton).setOnClickListener(::onSubmitClick)
    }

    private fun onBackClick(view: View) {
        finish()
        // Zero for both animations makes the screen close with no transition.
        this.overridePendingTransition(0,0)
    }

    private fun onSubmitClick(view: View) {
        submitForm()
    }

    private fun showSyntaxError() {
        Toast.makeText(this, resources.getString(R.string.login_toast_syntax_error), Toast.LENGTH_SHORT).show()
    }

    private fun setResultAndFinish() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun submitForm() {
        if (!validateEmail()) {
            showSyntaxError()
            return
        }

        val submitButton: Button = findViewById<Button>(ResourceIds.recoverButton)
        submitButton.setEnabled(false)
        submitButton.setEnabled(true)
        setResultAndFinish()
    }

    private fun validateEmail(): Boolean {
        val field = findViewById<EditText>(ResourceIds.emailInput).text.toString()
        return if (field.length == 0 || !Patterns.EMAIL_ADDRESS.matcher(field).matches()) {
            findViewById<EditText>(ResourceIds.emailInput).error = getString(R.string.email_error)
            false
        } else {
            findViewById<EditText>(ResourceIds.emailInput).error = null
            true
        }
    }

    override fun setOverlayVisible(visible: Boolean) {
    }
}
