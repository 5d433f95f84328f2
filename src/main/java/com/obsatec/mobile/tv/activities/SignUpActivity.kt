/*
 * Registration screen whose form texts are set in onCreate, which also hides the alternate button.
 * Submitting checks email and password together. On success the screen finishes with RESULT_OK;
 * otherwise the bad fields are marked and a toast appears. The login link finishes with
 * RESULT_CANCELED, and both exits skip the transition animation.
 */
package com.obsatec.mobile.tv.activities

import android.app.Activity
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import base.BaseSimpleActivity
import com.obsatec.mobile.tv.viginet.R
import app.resources.ResourceIds

class SignUpActivity : BaseSimpleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.signup_activity)
        // GONE removes the button from the layout so it takes no space.
        findViewById<Button>(ResourceIds.alternateButton).visibility = View.GONE
        findViewById<EditText>(ResourceIds.passwordInput).setHint(R.string.create_password)
        findViewById<Button>(ResourceIds.signUpButton).setText(R.string.signup_text)
        findViewById<TextView>(ResourceIds.accountPromptText).setText(R.string.already_have_an_account)
        findViewById<Button>(ResourceIds.loginLinkButton).setText(R.string.login_text)
        findViewById<Button>(ResourceIds.loginLinkButton).setOnClickListener(::onCancelClick);
        findViewById<Button>(ResourceIds.signUpButton).setOnClickListener(::onSubmitClick)
    }

    private fun submitForm() {
        System.out.println("IM IN SIGN UP")
        if (!validateFields()) {
            showSyntaxError()
            return
        }

        val submitButton: Button = findViewById<Button>(ResourceIds.signUpButton)
        submitButton.setEnabled(false)
        submitButton.setEnabled(true)
        setResult(Activity.RESULT_OK)
        finish()
        this.overridePendingTransition(0,0)
    }

    private fun cancelSignUp() {
        setResult(Activity.RESULT_CANCELED)
        finish()
        this.overridePendingTransition(0,0)
    }

    private fun onCancelClick(view: View) {
        cancelSignUp();
    }

    private fun onSubmitClick(view: View) {
        submitForm()
    }

    private fun showSyntaxError() {
        Toast.makeText(this, resources.getString(R.string.login_toast_syntax_error), Toast.LENGTH_SHORT).show()
    }

    /**
     * Both fields are checked even when the first one fails, so every error appears in one pass.
     */
    private fun validateFields(): Boolean {
        val emailField = findViewById<EditText>(ResourceIds.emailInput).text.toString()
        val passwordField = findViewById<EditText>(ResourceIds.passwordInput).text.toString()
        var isValid = true

        // Empty input, or input that does not match Patterns.EMAIL_ADDRESS, sets the field error;
        // valid input clears it.
        if (emailField.length == 0 || !Patterns.EMAIL_ADDRESS.matcher(emailField).matches()) {
            findViewById<EditText>(ResourceIds.emailInput).error = getString(R.string.email_error)
            isValid = false
        } else {
            findViewById<EditText>(ResourceIds.emailInput).error = null
        }
        // The password must be 4 to 10 characters inclusive: "abc" fails, "abcd" passes, and an
        // 11-character entry fails.
        if (passwordField.length == 0 || passwordField.length < 4 || passwordField.length > 10) {
            findViewById<EditText>(ResourceIds.passwordInput).error = getString(R.string.password_error)
            isValid = false
        } else {
            findViewById<EditText>(ResourceIds.passwordInput).error = null
        }
        return isValid
    }

    /**
     * Does nothing for either value.
     */
    override fun setOverlayVisible(visible: Boolean) {
    }
}
