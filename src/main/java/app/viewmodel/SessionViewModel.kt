/*
 * Logs in through the app's session manager and publishes the outcome. A successful session
 * requests channels from the streaming SDK, stores the credentials when a password was given, and
 * is posted to sessionLiveData. A rejected session is reported as an error event instead.
 */
package app.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.guide.postValueSafely
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.SessionResponse
import com.obsatec.streaming.player.StreamingSdk
import storage.AppPreferences

class SessionViewModel : StreamingViewModel() {

    private val sessionSource = lazy { MutableLiveData<SessionResponse>() }
    private val sessionLive: MutableLiveData<SessionResponse> get() = sessionSource.value

    val sessionLiveData: LiveData<SessionResponse> get() = sessionLive

    private fun handleResponseError(e: Throwable?) {
        Log.e(TAG, "Error making a call: " + e)
        // Thrown errors are posted as an unsuccessful session with a fixed code rather than
        // reported, so observers of sessionLiveData see these but not server rejections.
        sessionLive.postValueSafely(SessionResponse(false, 9000))
    }

    private fun handleSessionResponse(
        response: SessionResponse,
        username: String?,
        password: String?
    ) {
        if (response.success) {

            Log.d(TAG, "Authentication successful")
            StreamingSdk.requestChannels()

            // Username may be null here; only a non-null password gates saving.
            if (password != null) {
                AppPreferences.saveCredentials(username, password)
            }
            sessionLive.postValueSafely(response)
        } else {
            Log.e(TAG, "Authentication failed")
            reportError(ErrorEvent(response.errorCode, response.message))
        }
    }

    fun autoLogin() {
        // No credentials are passed, so the last argument to requestSessionInternal becomes false.
        login(null, null)
    }

    fun login(username: String?, password: String?) {
        BaseApplication.getSessionManager().setLoginCredentials(username, password)
            .requestSessionInternal(
                { handleSessionResponse(it, username, password) },
                ::handleResponseError,
                disposables,
                password != null
            )
    }

    companion object {

        private val TAG = SessionViewModel::class.simpleName
    }
}
