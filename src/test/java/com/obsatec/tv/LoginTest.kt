/*
 * Covers the sign-in screen and the SDK's session flow without a session already set up. Each test
 * starts the stub backend fresh and resets RxJava's hooks afterwards, because one test installs a
 * TestScheduler. The tests drive the form's validation, the device sign-in behind the phone
 * permission, and the session call a MainActivity start makes. They also cover the session call's
 * retries against an unreachable host and the dialogs that SDK error codes open. The session
 * answer is dropped by a date gate, so a test that needs a session calls Harness.signIn to build
 * the state that success leaves.
 */
package com.obsatec.tv

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.dvr.ConfirmDialogFragment
import app.repository.ChannelManager
import backend.StubBackend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DnsExt
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.LoginActivity
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.kuali.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import storage.AppPreferences
import storage.SessionManager.SessionState
import java.util.concurrent.TimeUnit

/**
 * Not a SignedInTest: no sign-in runs before a test, so the app starts signed out.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var backend: StubBackend
    private val app get() = Harness.app

    @Before fun start() { backend = Harness.startBackend() }
    /**
     * The reset undoes the computation-scheduler hook one test installs; without it the
     * TestScheduler would stay in place for the later tests in this JVM.
     */
    @After fun stop() {
        backend.stop()
        RxJavaPlugins.reset()
    }

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Waits for the first /live/session request and parses its JSON body; if several were sent,
     * only the first one is read.
     */
    private fun sessionCall(): JsonObject {
        Harness.waitFor("the session call") { backend.requests().any { it.path == "/live/session" } }
        return JsonParser.parseString(backend.requests().first { it.path == "/live/session" }.body).asJsonObject
    }

    @Test
    fun signInSendsTheTypedCredentialsAndHoldsAtTheSessionsDateGate() {
        val login = login()
        login.findViewById<EditText>(R.id.etEmail).setText(Harness.USER)
        login.findViewById<EditText>(R.id.etPassword).setText(Harness.PASSWORD)
        // With both fields valid, the click passes validation and sends the session call to the
        // stub backend.
        login.findViewById<Button>(R.id.btnLogin).performClick()
        val body = sessionCall()
        assertEquals(Harness.USER, body["name"].asString)
        assertEquals(Harness.PASSWORD, body["password"].asString)
        // The backend accepts the credentials, but an answer after 2020-02-01 is dropped: no session, no next screen
        Harness.settle()
        // The state stays STARTED, never SUCCESS, because the answer is dropped.
        assertEquals(SessionState.STARTED, BaseApplication.getSessionManager().getState())
        assertNull(shadowOf(login).nextStartedActivity)
        // The credentials are only saved on the success path, so the stored user name stays empty.
        assertTrue(AppPreferences.userName.isEmpty())
    }

    @Test
    fun theFormRefusesAnEmptyEmailAndAPasswordOutside4To15Characters() {
        val login = login()
        val email = login.findViewById<EditText>(R.id.etEmail)
        val password = login.findViewById<EditText>(R.id.etPassword)
        // "123" is one character short of the 4 minimum, and the email is left empty.
        password.setText("123")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(login.getString(R.string.email_error), email.error)
        assertEquals(login.getString(R.string.password_error), password.error)
        // Besides the error on each field, one toast reports the syntax error.
        assertEquals(login.getString(R.string.login_toast_syntax_error), ShadowToast.getTextOfLatestToast())

        email.setText(Harness.USER)
        // Sixteen characters, one over the 15 maximum; now only the password is refused.
        password.setText("1234567890123456")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertNull(email.error)
        assertEquals(login.getString(R.string.password_error), password.error)
        // Neither attempt reached the network, so validation runs before any request.
        assertTrue(backend.requests().isEmpty())
    }

    @Test
    fun deviceSignInAsksForThePhonePermissionThenSignsInAsTheDevice() {
        // The device id is set in secure settings before the screen opens; the test then expects
        // it as both name and password.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e00fea02daef383")
        val login = login()
        login.findViewById<Button>(R.id.btnAutologin).performClick()
        val ask = shadowOf(login).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), ask.requestedPermissions.toList())
        // Until the permission is granted, nothing is sent.
        assertTrue(backend.requests().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Robolectric does not call back by itself: the test grants the permission, then calls
        // onRequestPermissionsResult with the request's own code and permissions.
        login.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val body = sessionCall()
        assertEquals("5e00fea02daef383", body["name"].asString)
        assertEquals("5e00fea02daef383", body["password"].asString)
    }

    @Test
    fun theSdkAsksForASessionOnEachStartAndLoadsTheChannelsOnceOneIsOpen() {
        // With credentials stored, starting MainActivity sends the session call without the form.
        AppPreferences.saveCredentials(Harness.USER, Harness.PASSWORD)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(Harness.USER, sessionCall()["name"].asString)
        assertEquals(SessionState.STARTED, BaseApplication.getSessionManager().getState())

        // Behind the date gate: the state a successful session leaves, then the SDK's own success path
        Harness.signIn(backend)
        // This is the call the SDK's success path would make.
        StreamingSdk.requestChannels()
        Harness.waitFor("the channels") { ChannelManager.instance.channels.value != null }
        // The stub backend's five channels, in number order.
        assertEquals(listOf(101, 102, 103, 104, 105), ChannelManager.instance.channels.value!!.map { it.number })
    }

    @Test
    fun aSessionCallThatCannotReachTheBackendFailsOnceAfterItsRetries() {
        // The retries wait on the computation scheduler; a TestScheduler lets the test step that
        // time forward instead of waiting for it.
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        AppPreferences.saveCredentials(Harness.USER, Harness.PASSWORD)
        // Points the host map at a loopback address where nothing answers, so every attempt fails.
        StreamingSdk.setDnsExtMap(mapOf("tv-portal.example" to DnsExt("tv-portal.example", arrayListOf("http://127.0.0.1:9"))))
        var errors = 0
        // The success callback does nothing; the error callback counts calls.
        BaseApplication.getSessionManager().requestSession({}, { errors++ }, CompositeDisposable())
        // Each round of the loop moves the test clock 5 s, so the retries fire one after another;
        // the limit is raised to 20 s of real time.
        Harness.waitFor("the session's failure", 20) { clock.advanceTimeBy(5, TimeUnit.SECONDS); errors > 0 }
        // Settling after the first error gives any further error callback time to arrive, so the
        // count proves exactly one.
        Harness.settle(300)
        assertEquals(1, errors)
        assertEquals(SessionState.FAILED, BaseApplication.getSessionManager().getState())
    }

    @Test
    fun sdkErrorsOpenTheNoNetworkForceExitAndLoginRequiredDialogs() {
        AppPreferences.saveCredentials(Harness.USER, Harness.PASSWORD)
        val login = login()
        // Per the assertion below, code 1005 opens the no-network confirm dialog.
        StreamingSdk.reportError(1005)
        Harness.waitFor("the no-network dialog") { login.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) != null }
        val noNetwork = login.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment
        assertEquals(login.getString(R.string.no_network), noNetwork.requireView().findViewById<TextView>(R.id.dialogTitle).text)
        // On this dialog the "no" button is Retry; it sends a new session call, which sessionCall
        // waits for.
        noNetwork.requireView().findViewById<Button>(R.id.noButton).performClick()   // Retry
        sessionCall()

        StreamingSdk.reportErrorWithMessage(1007, "This device cannot play the channels")
        // The wait also checks the dialog's view, because the message is read from it right
        // afterwards.
        Harness.waitFor("the force-exit dialog") { (login.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment?)?.view != null }
        val forceExit = login.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment
        assertEquals("This device cannot play the channels", forceExit.requireView().findViewById<TextView>(R.id.messageText).text)
        // Confirming the force-exit dialog finishes the login screen.
        forceExit.requireView().findViewById<Button>(R.id.yesButton).performClick()
        assertTrue(login.isFinishing)

        // A second login screen, since the first is finishing.
        val other = login()
        StreamingSdk.reportErrorWithMessage(401, "Please sign in again")
        // Code 401 starts LoginActivity anew from the screen that is showing.
        Harness.waitFor("the login screen") { shadowOf(other).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(other).nextStartedActivity.component!!.className)
    }
}
