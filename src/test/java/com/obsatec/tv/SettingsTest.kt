/*
 * Robolectric tests of SettingsActivity, built through settings() and, in one test, from the
 * intent the player screen used to open it, with the backend and signed-in state inherited from
 * SignedInTest. The tests check which screen each main-list row starts and the request code it
 * hands on, the About page and its back-key path, what logout clears, how developer options reach
 * AppPreferences and the already-open player, the guide tools, and the no-network dialog.
 * AppPreferences is shared state. Tests that need developer options set dev mode before any screen
 * opens, because for the default account About shows only two rows.
 */
package com.obsatec.tv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent.KEYCODE_1
import android.view.KeyEvent.KEYCODE_3
import android.view.KeyEvent.KEYCODE_5
import android.view.KeyEvent.KEYCODE_7
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.connection.CookieJarHolder
import app.dvr.ConfirmDialogFragment
import app.dvr.NumberPadDialog
import app.dvr.PinDialogFragment
import app.dvr.TestGuideDialog
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.LoginActivity
import com.obsatec.tv.activities.ParentalControlsActivity
import com.obsatec.tv.activities.SelectLanguageActivity
import com.obsatec.tv.activities.SettingsActivity
import com.obsatec.tv.kuali.R
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.AppPreferences
import storage.SessionManager.SessionState
import java.util.concurrent.TimeUnit

/** The settings screen: its main list, About and logout, and the developer options. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : SignedInTest() {
    /**
     * setup() takes the activity through create, start and resume before get() returns it. A null
     * intent gives Robolectric's default launch intent.
     */
    private fun settings(intent: Intent? = null) = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    private val SettingsActivity.rows get() = findViewById<RecyclerView>(R.id.mSettingsRecyclerView)
    private val SettingsActivity.heading get() = findViewById<TextView>(R.id.mSettingsTitle).text.toString()
    private val SettingsActivity.logout get() = findViewById<View>(R.id.mSettingsLogOutBtn)

    /** The screen [from] started, and the request code it handed on. */
    private fun started(from: Activity) = shadowOf(from).nextStartedActivity.let { it.component!!.className to it.getIntExtra("requestCode", 0) }

    @Test
    fun theMainListLeadsToCaptionsSapParentalControlsAndAbout() {
        var screen = settings()
        screen.rows.choose("Captions")
        // The request code is read from the "requestCode" extra and defaults to 0, so a launch
        // without that extra fails this check.
        assertEquals(SelectLanguageActivity::class.java.name to 1, started(screen))
        // Choosing Captions also finishes Settings. Each later case therefore builds a fresh
        // screen rather than reusing this one.
        assertTrue(screen.isFinishing)
        screen = settings()
        screen.rows.choose(screen.getString(R.string.settingSAP))
        assertEquals(SelectLanguageActivity::class.java.name to 2, started(screen))

        screen = settings()
        screen.rows.choose(screen.getString(R.string.parental_controls))
        val pin = screen.dialog<PinDialogFragment>()
        assertEquals(screen.getString(R.string.pin_enter_create_pin), pin.requireView().findViewById<TextView>(R.id.title).text)
        // The same four digits go in twice, and only after both entries are the stored pcPin and
        // the launch with request code 3 checked.
        pin.enter(KEYCODE_1, KEYCODE_3, KEYCODE_5, KEYCODE_7)
        pin.enter(KEYCODE_1, KEYCODE_3, KEYCODE_5, KEYCODE_7)
        assertEquals("1357", AppPreferences.pcPin)
        assertEquals(ParentalControlsActivity::class.java.name to 3, started(screen))

        screen = settings()
        screen.rows.choose("About")
        assertEquals("About", screen.heading)
        assertEquals(View.VISIBLE, screen.logout.visibility)
        val user = screen.rows.getChildAt(0)
        assertEquals(Harness.USER, user.findViewById<TextView>(R.id.mItemValue).text)
        assertEquals("Version 1.7.16-kuali", (screen.rows.getChildAt(1).findViewById<TextView>(R.id.mItemName)).text)
        assertEquals(2, screen.rows.adapter!!.itemCount)        // no developer options for this account
        // The first Back only returns from About to the main list, and the screen stays open. The
        // second Back finishes it.
        Harness.press(screen, KEYCODE_BACK)
        assertEquals("Settings", screen.heading)
        assertEquals(View.GONE, screen.logout.visibility)
        assertFalse(screen.isFinishing)
        Harness.press(screen, KEYCODE_BACK)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToTheLoginScreen() {
        Harness.assumeObjectBox()
        val screen = settings()
        screen.rows.choose("About")
        screen.logout.choose()
        val login = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flags are compared for equality, so any extra flag on the login intent would fail
        // the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags)
        assertEquals("", AppPreferences.userName)
        assertEquals(SessionState.NOT, BaseApplication.getSessionManager().getState())
        // After logout the shared cookie jar offers no cookie for a portal URL.
        assertTrue(CookieJarHolder.cookieJar().loadForRequest("https://tv-portal.example:4886/live/channels".toHttpUrl()).isEmpty())
    }

    @Test
    fun developerOptionsAreStoredAndAppliedToThePlayerScreen() {
        val clock = TestScheduler().also { time -> RxJavaPlugins.setComputationSchedulerHandler { time } }
        // Dev mode is set before the player and Settings open, so About lists Developer options.
        AppPreferences.setDevModeOn(1)
        Harness.assumeObjectBox()
        val main = Harness.openPlayer().get()
        Harness.waitForStream(backend, 2)
        Harness.press(main, KEYCODE_DPAD_CENTER)
        main.findViewById<View>(R.id.settings_btn).choose()
        val request = shadowOf(main).nextStartedActivityForResult
        val screen = settings(request.intent)

        screen.rows.choose("About")
        screen.rows.choose("Developer options")
        assertEquals(View.GONE, screen.logout.visibility)
        screen.rows.choose("Auto channel change")
        // The dialog is confirmed without pressing any digits, which stores 60. Choosing the row
        // again sets it back to 0, so the row works as an on/off switch.
        screen.dialog<NumberPadDialog>().enter()                 // the interval it proposes
        assertEquals(60, AppPreferences.autoChannelOn)
        screen.rows.choose("Auto channel change")
        assertEquals(0, AppPreferences.autoChannelOn)
        screen.rows.choose("Show player info")
        assertTrue(AppPreferences.isDevModeDataOn)

        screen.rows.choose("Appearance")
        screen.rows.choose("Side channel flip")
        assertTrue(AppPreferences.isSideFlipOn)
        screen.rows.getChildAt(1).requestFocus()                 // Padding: the row hands the remote to its bar
        // Three presses to the right move both vertical and horizontal padding to 3. The padding
        // bar's progress and the player's content paddingTop then show the same value, so the
        // change reaches a screen that is already open.
        Harness.press(screen, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        assertEquals(3 to 3, AppPreferences.appVerticalPadding to AppPreferences.appHorizontalPadding)
        assertEquals(3, screen.rows.getChildAt(3).findViewById<SeekBar>(R.id.seekBar).progress)
        assertEquals(3, main.findViewById<View>(android.R.id.content).paddingTop)
        Harness.press(screen, KEYCODE_BACK)
        assertEquals("Settings", screen.heading)

        screen.finish()
        // The player receives RESULT_CANCELED with no data, yet still shows the debug info, so
        // applying the developer options does not depend on an OK result.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mDebugModeInfo).visibility)
        // Player info shows the figures of each heartbeat, which go on reaching the backend
        for (beat in 1..2) {
            // Each 15-second step of the test clock is expected to add exactly one heartbeat to
            // the latest view of channel 2.
            clock.advanceTimeBy(15, TimeUnit.SECONDS)
            Harness.waitFor("heartbeat $beat") { backend.heartbeats(backend.lastViewId(2)) == beat }
        }
        Harness.waitFor("the player info") { main.findViewById<TextView>(R.id.mDebugModeInfo).text.contains("MultiCastBytes") }
    }

    @Test
    fun theGuideToolsTestAndReloadTheGuide() {
        AppPreferences.setDevModeOn(1)
        Harness.assumeObjectBox()
        val main = Harness.openPlayer().get()
        Harness.waitForStream(backend, 2)
        val screen = settings()
        screen.rows.choose("About")
        screen.rows.choose("Developer options")
        screen.rows.choose("Guide test")
        val test = screen.dialog<TestGuideDialog>().requireView()
        test.findViewById<EditText>(R.id.dateInfo).setText("1930")
        val db = test.findViewById<CheckBox>(R.id.dbResult)
        val server = test.findViewById<CheckBox>(R.id.serverResult)
        // Each evaluation of the condition clicks Run again, until the database result names the
        // stored programme.
        Harness.waitFor("the guide stored") { test.findViewById<View>(R.id.run).performClick(); db.text == " DB result: Harbor Lights" }
        Harness.waitFor("the server's answer") { server.text.contains("success = true") }
        // The text is compared whole, including the double space after the colon.
        assertEquals("Server result:  success = true: size = 1: Harbor Lights", server.text.toString())

        // The request count taken before the reload means that only later requests are searched
        // for an /events fetch.
        val before = backend.requests().size
        screen.dialog<TestGuideDialog>().dismiss()
        screen.rows.choose("Reload guide data")
        Harness.waitFor("the guide fetched again") { backend.requests().drop(before).any { it.path.endsWith("/events") } }
        // The player is expected to be finishing only after this wait, not as soon as the guide
        // has been fetched.
        Harness.settle(2100)
        assertTrue(main.isFinishing)
        Harness.closePlayer()                                    // as Android destroys a finished screen
        Harness.settle(300)
        Harness.signIn(backend)                                  // the new screen's session, behind the date gate
        // The player is reopened from the intent that Settings started, and it must reach a stream
        // again.
        Harness.openPlayer(shadowOf(screen).nextStartedActivity)
        Harness.waitForStream(backend, 2)
    }

    @Test
    fun theNoNetworkDialogsExitOnSettingsClosesSettingsAndThePlayer() {
        Harness.assumeObjectBox()
        val main = Harness.openPlayer().get()
        Harness.waitForStream(backend, 2)
        val screen = settings()
        // The reported SDK error must produce a ConfirmDialogFragment on the Settings screen. It
        // appears asynchronously, so the test waits until it has a view before the cast below.
        StreamingSdk.reportError(1005)
        Harness.waitFor("the no-network dialog") { (screen.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment?)?.view != null }
        val noNetwork = screen.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment
        // Yes is expected to finish both Settings and the player behind it.
        noNetwork.requireView().findViewById<View>(R.id.yesButton).performClick()
        Harness.settle(100)
        assertTrue(screen.isFinishing && main.isFinishing)
    }
}
