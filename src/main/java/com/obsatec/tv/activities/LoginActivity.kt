/*
 * Handles sign-in by email and password or by automatic login, then goes to the splash screen.
 * Both buttons hand off to the SessionViewModel, and its sessionLiveData emission drives
 * handleLoginSuccess, which schedules recommendation updates once and forwards to SplashActivity.
 * Manual login is checked locally first; failed checks show field errors and a toast without
 * calling the view model. The view model is assigned after the click listeners are set, which is
 * in time because the listeners only run on later clicks.
 */
package com.obsatec.tv.activities

import android.Manifest
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.NewInstanceFactory
import app.channels.PreviewChannels
import app.viewmodel.SessionViewModel
import com.obsatec.streaming.model.SessionResponse
import com.obsatec.tv.kuali.R
import permissions.requestPermissions

class LoginActivity : BaseActivity() {
    private lateinit var mLoginViewModel: SessionViewModel
    private val etEmail: EditText get() = findViewById(R.id.etEmail)
    private val etPassword: EditText get() = findViewById(R.id.etPassword)
    private val btnLogin: Button get() = findViewById(R.id.btnLogin)
    private val btnAutologin: Button get() = findViewById(R.id.btnAutologin)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        btnLogin.setOnClickListener {
            submitLogin()
        }

        btnAutologin.setOnClickListener {
            // Automatic login asks for the phone state permission first, and autoLogin is called
            // only from the callback given to requestPermissions.
            requestPermissions(
                arrayOf(Manifest.permission.READ_PHONE_STATE)
            ) {
                mLoginViewModel.autoLogin()
            }

        }

        mLoginViewModel = ViewModelProvider(this, NewInstanceFactory()).get(
            SessionViewModel::class.java
        )
        mLoginViewModel.sessionLiveData.observe(this) { loginResponse ->
            if (loginResponse != null) {
                handleLoginSuccess(loginResponse)
            }
        }
    }

    private fun navigateToSplash() {
        val intent = createForwardIntent(SplashActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun handleLoginSuccess(loginResponse: SessionResponse) {
        // An unsuccessful response is ignored here, leaving the user on the login screen.
        if (loginResponse.success) {
            // Recommendation updates are scheduled only when none are scheduled yet, so repeated
            // logins do not schedule them twice.
            if (!PreviewChannels.isRecommendationScheduled(this))
                PreviewChannels.scheduleRecommendationUpdates(this)
            navigateToSplash()
        }
    }

    private fun showSyntaxError() {
        Toast.makeText(this, getString(R.string.login_toast_syntax_error), Toast.LENGTH_SHORT).show()
    }

    /**
     * @return true if all input validated, false otherwise
     */
    private fun validateInputs(): Boolean {
        val email = etEmail.text.toString()
        val password = etPassword.text.toString()
        var isValid = true

        if (email.isEmpty()) {
            etEmail.error = getString(R.string.email_error)
            isValid = false
        } else {
            etEmail.error = null
        }

        // The password must be 4 to 15 characters, e.g. "abc" fails and "abcd" passes; both fields
        // are always checked so each shows its own error.
        if (password.isEmpty() || password.length < 4 || password.length > 15) {
            etPassword.error = getString(R.string.password_error)
            isValid = false
        } else {
            etPassword.error = null
        }

        return isValid
    }

    private fun submitLogin() {
        if (!validateInputs()) {
            showSyntaxError()
            return
        }

        // Field text is read again at submit time, after validation has passed.
        mLoginViewModel.login(etEmail.text.toString(), etPassword.text.toString())
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }


    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val action = event?.action
        val keyCode = event?.keyCode

        // Only the MENU key release is consumed; its key-down event still goes through normal
        // dispatch.
        return if (action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            // Consume the MENU key press event and do nothing
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // afterBackPressed runs after the default back handling.
        afterBackPressed()
    }

    companion object {
        private val TAG = LoginActivity::class.simpleName
    }
}
