package com.obsatec.tv

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowManagerGlobal
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.tv.kuali.R
import androidx.startup.InitializationProvider
import app.connection.CookieJarHolder
import app.repository.ChannelManager
import backend.StubBackend
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DnsExt
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.MainActivity
import com.google.gson.JsonParser
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import storage.AppPreferences
import storage.SessionManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Before
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** What the host (Android, here Robolectric) and a try do around the app in the tests. */
object Harness {
    const val USER = "viewer@tv-portal.example"
    const val PASSWORD = "couch-potato-1"

    val app get() = RuntimeEnvironment.getApplication() as BaseApplication

    /**
     * A fresh install on a device (the app's singletons outlive a test's Application in this JVM, so what they hold is dropped)
     * with the stub backend started, the app's host-alternates map pointed at it and the manifest's startup provider run.
     */
    fun startBackend(): StubBackend {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())  // the device's clock shows today (Robolectric's starts in 1970)
        // The device (and the stub's schedule) in a zone where it is now 15:10, so a test meets the same programmes at any hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((910 - System.currentTimeMillis() / 60_000 % 1440).toInt() * 60)))
        AppPreferences.clear()
        // A device reports its memory, which the player's analytics read
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2L shl 30; availMem = 1L shl 30 })
        CookieJarHolder.clear()
        ChannelManager.instance.clearSelection()
        val backend = StubBackend.start(0)
        val map = mapOf("tv-portal.example" to DnsExt("tv-portal.example", arrayListOf(backend.origin())))
        StreamingSdk.setDnsExtMap(map)
        app.applicationInfo.processName = app.packageName    // as Android names the app's process (WorkManager runs work there)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        return backend
    }

    /**
     * The state a successful session leaves (the session call's date gate keeps the real one from succeeding):
     * the session state, the stored credentials, the account's flags, the session cookie and the host map its answer hands on.
     */
    fun signIn(backend: StubBackend, user: String = USER, password: String = PASSWORD, devMode: Int = 0) {
        val token = backend.openSession(user, password)!!
        CookieJarHolder.cookieJar().saveFromResponse("https://tv-portal.example:4886/live/session".toHttpUrl(),
            listOf(Cookie.Builder().name("session").value(token).domain("tv-portal.example").build()))
        AppPreferences.saveCredentials(user, password)
        AppPreferences.setDvrEnabled(true)
        AppPreferences.setDevModeOn(devMode)
        BaseApplication.getSessionManager().setState(SessionManager.SessionState.SUCCESS)
        StreamingSdk.setDnsExtMap(AppPreferences.getLastDnsExtMap())
    }

    /**
     * ObjectBox's JVM library is x86_64 only: a test whose path opens the guide's store (the player screen's
     * guide and its teardown do) runs on x86_64 alone.
     */
    fun assumeObjectBox() = assumeTrue("ObjectBox has no JVM library for ${System.getProperty("os.arch")}",
        System.getProperty("os.arch") in setOf("amd64", "x86_64"))

    private var screen: ActivityController<MainActivity>? = null

    /** The player screen, opened behind a session (the SDK's success path loads the channels), until [closePlayer]. */
    fun openPlayer(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { screen = it; StreamingSdk.requestChannels() }.setup()

    /** Closes the player screen as Android would, which releases the SDK's player. */
    fun closePlayer() {
        screen?.pause()?.stop()?.destroy()
        screen = null
    }

    /** The channels whose playback the stub backend was told of, in order. */
    fun playStarts(backend: StubBackend) = backend.requests().filter { it.path == "/live/play/start" }
        .map { JsonParser.parseString(it.body).asJsonObject["channel_id"].asLong }

    /** Waits until ExoPlayer has the channel's stream and the backend was told of it. */
    fun waitForStream(backend: StubBackend, channelId: Long, ending: String = "/streams/$channelId/index.mpd") =
        waitFor("channel $channelId's stream") {
            StreamingSdk.playerState?.currentMediaItem?.localConfiguration?.uri?.toString()?.endsWith(ending) == true &&
                playStarts(backend).lastOrNull() == channelId
        }

    /** Presses and releases remote keys on [activity]. */
    fun press(activity: Activity, vararg keys: Int) = press(activity::dispatchKeyEvent, *keys)

    /** Presses and releases remote keys through [dispatch], a window's (a dialog's) key dispatch. */
    fun press(dispatch: (KeyEvent) -> Boolean, vararg keys: Int) = keys.forEach {
        dispatch(KeyEvent(KeyEvent.ACTION_DOWN, it))
        dispatch(KeyEvent(KeyEvent.ACTION_UP, it))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Presses and releases remote keys as a remote does: to the focused window, the top one (given the focus as Android would),
     * whose view root moves the focus on a D-pad key that no view uses.
     */
    fun remote(vararg keys: Int) = keys.forEach { key ->
        val window = WindowManagerGlobal.getInstance().windowViews.last().viewRootImpl
        if (!window.view.hasWindowFocus()) window.windowFocusChanged(true)
        window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (at least once) until [done] holds, while the app's background calls go on. */
    fun waitFor(what: String = "condition", seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds)
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Lets the main looper and the app's background calls run for a while. */
    fun settle(millis: Long = 1000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** Starts the activity that [from] asked for, as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}

/** The dialog of type [T] that the screen shows. */
inline fun <reified T : DialogFragment> FragmentActivity.dialog(): T = supportFragmentManager.fragments.filterIsInstance<T>().single()

/** Enters [keys] on the number pad (or the PIN's pad): digits, then OK on its done key. */
fun DialogFragment.enter(vararg keys: Int) {
    Harness.press(dialog!!::dispatchKeyEvent, *keys)
    requireView().findViewById<View>(R.id.t9_key_done).requestFocus()
    Harness.press(dialog!!::dispatchKeyEvent, KeyEvent.KEYCODE_DPAD_CENTER)
}

/** Moves the focus to the list's row that shows [text] and presses OK on it, as a remote does. */
fun RecyclerView.choose(text: String) {
    shadowOf(Looper.getMainLooper()).idle()
    val row = (0 until childCount).map { getChildAt(it) }.first { row -> ArrayList<View>().also { row.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }
    row.choose()
}

/** Moves the focus to this view and presses OK on it, as a remote does. */
fun View.choose() {
    requestFocus()
    Harness.press(context as Activity, KeyEvent.KEYCODE_DPAD_CENTER)
}

/** Flips the on/off switch at the top of a captions, audio language or parental controls screen. */
fun Activity.toggle() = findViewById<View>(R.id.toggleRow).choose()

/**
 * What the tests of a signed-in app share: the stub backend behind a session, the player closed after each test;
 * and, where a test sets [clock], the computation scheduler's time.
 */
abstract class SignedInTest {
    protected lateinit var backend: StubBackend
    protected open val clock: TestScheduler? = null

    @Before fun start() {
        clock?.let { time -> RxJavaPlugins.setComputationSchedulerHandler { time } }
        backend = Harness.startBackend()
        Harness.signIn(backend)
    }

    @After fun stop() {
        Harness.closePlayer()
        backend.stop()
        RxJavaPlugins.reset()
    }
}

/** What the tests of the player screen add: x86_64 (the screen opens the guide's database). */
abstract class PlayerScreenTest : SignedInTest() {
    @Before fun onObjectBox() = Harness.assumeObjectBox()
}
