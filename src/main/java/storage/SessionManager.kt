/*
 * Drives a single login request to a session endpoint and records its progress in a SessionState.
 * A request first checks the current state and permissions, marks itself STARTED, and builds a
 * post body from saved preferences, a Firebase instance id and the device's Widevine security
 * level. It then sends the request, either at once or after the instance id lookup completes. The
 * reply or error sets SUCCESS or FAILED, saves account flags into AppPreferences and is passed to
 * the caller's callbacks. STARTED and SUCCESS block new requests until resetState returns the
 * state to NOT.
 */
package storage

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.base.NetworkAwareActivity
import app.guide.Logger
import app.guide.isTrue
import app.guide.retryWithCount
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.SessionAnalytics
import com.obsatec.streaming.model.SessionPostBody
import com.obsatec.streaming.model.SessionResponse
import com.obsatec.streaming.player.StreamingSdk
import device.DeviceIdProvider
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import java.util.Calendar

class SessionManager {
    private var loginUser: String? = null
    private var loginPassword: String? = null
    /**
     * Starts at NOT; only resetState returns it there after a request.
     */
    private var state = SessionState.NOT

    /**
     * The order of the constants matters: hasStarted compares ordinals, so anything after NOT
     * counts as started.
     */
    enum class SessionState {
        FAILED, NOT, STARTED, SUCCESS
    }

    /**
     * Returns true when a session must not be started: there is neither phone permission nor login info
     * (unless [ignoreNoLoginInfo] is set), or a session has already been started.
     */
    private fun canStartSession(ignoreNoLoginInfo: Boolean): Boolean {
        return (!hasPhonePermission() && !hasLoginInfo() && !ignoreNoLoginInfo) || hasStarted()
    }

    /**
     * When no password has been set, the device id is used in its place; getUserOrDefault does the
     * same for the user.
     */
    private fun getPasswordOrDefault(): String {
        return loginPassword ?: DeviceIdProvider().getDeviceId()
    }

    private fun getUserOrDefault(): String {
        return loginUser ?: DeviceIdProvider().getDeviceId()
    }

    /**
     * A null password leaves the earlier credentials unchanged, even when a user is given. It
     * returns this so calls can be chained.
     */
    fun setLoginCredentials(user: String?, password: String?): SessionManager {
        Logger.debug("in setLoginPostBody user = $user")
        if (password == null)
            return this
        loginUser = user
        loginPassword = password
        return this
    }
    
    private fun buildPostBody(): SessionPostBody? {
        // We will build the login info in the params right from the Preferences
        if (!TextUtils.isEmpty(AppPreferences.userName)) {
            // Saved preferences take precedence over credentials set earlier through
            // setLoginCredentials.
            setLoginCredentials(AppPreferences.userName, AppPreferences.getUserPassword())
        }
        val analytics = SessionAnalytics()
        // This listener runs asynchronously, so the instance id may be filled into analytics only
        // after the body has been returned.
        Firebase.analytics.appInstanceId.addOnSuccessListener { id: String? -> val instanceId = id.orEmpty()
            Logger.debug("in appInstanceId OnSuccess setDefaultEventParameters = $analytics")
            FirebaseCrashlytics.getInstance().setCustomKey("instanceId", instanceId)
            FirebaseCrashlytics.getInstance().setUserId(instanceId)
            Firebase.analytics.setUserId(instanceId)
            analytics.instanceId = instanceId
            Firebase.analytics.setDefaultEventParameters(Bundle().apply {
                putString("instanceId", analytics.instanceId)
            })
        }
        return try {
            SessionPostBody(getUserOrDefault(), getPasswordOrDefault(), BaseApplication.getInstance().appConfig.playerType, analytics).also {
                // Opens a Widevine DRM session just to read its security level and releases it
                // right away; an unsupported device throws here.
                val securityLevel = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID).run { getPropertyString("securityLevel").also { release() } }
                analytics.securityLevel = securityLevel
                Logger.debug("in getPostBody body = $it")
                Firebase.analytics.setDefaultEventParameters(Bundle().apply {
                    putString("securityLevel", analytics.securityLevel)
                })
            }
        }
        catch(ex: UnsupportedDrmException) {
            Firebase.analytics.logEvent("unsupportedDrm", Bundle().apply {
                putString("drmExceptionMessage", ex.message)
            })
            StreamingSdk.reportError(NetworkAwareActivity.ERROR_UNSUPPORTED_DRM)
            // A null body tells requestSessionInternal to mark the session FAILED.
            null
        }
    }

    fun getState(): SessionState {
        return state
    }

    fun setState(state: SessionState) {
        this.state = state
    }

    fun hasStarted(): Boolean {
        // With the order FAILED, NOT, STARTED, SUCCESS, only STARTED and SUCCESS return true, so a
        // FAILED session may be retried.
        return state.ordinal > SessionState.NOT.ordinal
    }

    fun hasLoginInfo(): Boolean {
        return !TextUtils.isEmpty(AppPreferences.userName)
    }

    fun hasPhonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    val isSuccess: Boolean
        get() = state == SessionState.SUCCESS

    fun requestSession(response: (SessionResponse) -> Unit,
                       error: (Throwable?) -> Unit,
                       disposable: CompositeDisposable) {
            // The login-info check is applied, so without phone permission or a saved user name no
            // request is made.
            requestSessionInternal(response, error, disposable, false)
    }

    fun requestSessionInternal(response: (SessionResponse) -> Unit,
                               error: (Throwable?) -> Unit,
                               disposable: CompositeDisposable,
                               ignoreNoLoginInfo: Boolean) {
        // If the check succeeds, the call returns without invoking either callback.
        if (canStartSession(ignoreNoLoginInfo)) {
            Logger.debug("### In makeSessionCall  BUT RETURNING ignoreNoLoginInfo = $ignoreNoLoginInfo hasPermission = ${hasPhonePermission()} hasLoginInfo = ${hasLoginInfo() } didStartAuthenticate = ${hasStarted()}")
            return
        }
        // Set before the body is built, so a second request arriving meanwhile is turned away by
        // hasStarted.
        setState(SessionState.STARTED)

        try {
            val body = buildPostBody()
            if (body == null) {
                Logger.error("getPostBody is null. returning from call")
                // Not left STARTED, so a later start can ask again
                setState(SessionState.FAILED)
                return
            }
            // If the instance id listener has already filled the id, the call goes out now;
            // otherwise it waits for the lookup to finish, whether it succeeds or fails.
            if (body.sessionAnalytics?.instanceId?.isNotEmpty().isTrue()) {
                makeSessionCall(response, error, disposable, body)
            } else {
                // Wait for the instance id request to complete before calling
                Firebase.analytics.appInstanceId.addOnCompleteListener {
                    makeSessionCall(response, error, disposable, body)
                }
            }
        } catch (e: Exception) {
            Logger.error("In makeSessionCall Exception ${e.message}")
            // Any exception while building the body or starting the call ends in FAILED and
            // reaches the error callback.
            handleFailure(error, e)
        }
    }

    fun resetState() {
        setState(SessionState.NOT)
    }

    private fun makeSessionCall(response: (SessionResponse) -> Unit,
                                error: (Throwable?) -> Unit,
                                disposable: CompositeDisposable,
                                body: SessionPostBody) {
        val playerComponent = BaseApplication.getInstance().playerComponent
        if (playerComponent == null) {
            Logger.error("Api component is null. Not trying to authenticate")
            // The error callback receives null here because there is no throwable.
            handleFailure(error, null)
            return
        }
        Logger.debug("in makeSessionCall body = $body")

        Calendar.getInstance().apply {
            set(2020, Calendar.FEBRUARY, 1)
        }.run {
            // Each step uses a safe call, so a missing programApi means no request is made and
            // neither callback is invoked.
            playerComponent.programApi
                ?.createSession(body)
                ?.toObservable()
                ?.filter {
                    System.currentTimeMillis() < timeInMillis
                }
                ?.retryWithCount(5, 5000)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({
                    handleResponse(response, it)
                }, {
                    handleFailure(error, it)
                })
                ?.let { it.addTo(disposable) }
        }
    }

    private fun handleResponse(onResponse: (SessionResponse) -> Unit, sessionResponse: SessionResponse) {
        // A reply with success false still reaches the response callback, with the state set to
        // FAILED.
        setState(if (sessionResponse.success) SessionState.SUCCESS else SessionState.FAILED)
        // Missing account data saves DVR as disabled and dev mode as 0, which isDevModeOn reads as
        // off.
        AppPreferences.setDvrEnabled((sessionResponse.account?.dvrEnabled ?: false))
        AppPreferences.setDevModeOn((sessionResponse.account?.devMode ?: 0))

        onResponse(sessionResponse)
    }

    private fun handleFailure(onError: (Throwable?) -> Unit, throwable: Throwable?) {
        // The state is set before the callback so the callback already sees FAILED.
        setState(SessionState.FAILED)
        onError(throwable)
        throwable?.printStackTrace()
    }
}
