/*
 * Robolectric tests of start-up. They cover the application's set-up, the splash screen's choice
 * between login and the channels by stored credentials, and how backend calls take a host's
 * alternates from the DNS extension map, fail over to the next one, and keep working after a fresh
 * onCreate. Harness provides the application and the backend the calls go to.
 */
package com.obsatec.tv

import android.content.ComponentName
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import com.obsatec.tv.activities.LoginActivity
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.activities.SplashActivity
import guide.GuideRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.AppPreferences
import java.net.ConnectException
import com.obsatec.streaming.model.DnsExt
import com.obsatec.streaming.player.StreamingSdk
import dns.DnsRepository

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter, so each test reads whatever application Harness holds at that moment.
     */
    private val app get() = Harness.app

    @Test
    fun applicationStartsWhole() {
        assertTrue(app is PlayerApplication)
        assertFalse(FirebaseApp.getApps(app).isEmpty())
        // The application's guide repository must be the same instance everyone else gets from
        // GuideRepository.
        assertSame(GuideRepository.getInstance(app), app.guideRepository)
        // An identity check: both accessors of the singleton graph must hand back one ProgramApi.
        assertTrue(app.playerComponent!!.programApi === app.playerComponent!!.programApi())
        // Off Android TV the home-screen alias is switched off instead of scheduling recommendations
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.obsatec.tv.SplashActivityAlias")))
    }

    @Test
    fun splashSendsANewUserToLoginAndASignedInOneToTheChannels() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With no saved credentials, the splash starts login. After saveCredentials, a second
        // splash goes straight to MainActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        AppPreferences.saveCredentials(Harness.USER, Harness.PASSWORD)
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun backendCallsGoThroughTheHostAlternatesAndFailOverToTheNextOne() {
        val backend = Harness.startBackend()
        val api = app.playerComponent!!.programApi
        val channels = api.getChannels().blockingGet()
        assertTrue(channels.success)
        // The backend serves five channels, and exactly one request reaches it, at the live base's
        // channels path.
        assertEquals(5, channels.channels.size)
        val request = backend.requests().single()
        assertEquals("/live/channels", request.path)

        // An unreachable alternate is left for the next one after the failed call
        StreamingSdk.setDnsExtMap(mapOf("tv-portal.example" to DnsExt("tv-portal.example", arrayListOf("http://127.0.0.1:1", backend.origin()))))
        val failure = runCatching { api.getLanguages().blockingGet() }.exceptionOrNull()
        // blockingGet wraps a checked exception, so the whole cause chain is searched for the
        // connection error.
        assertTrue(generateSequence(failure) { it.cause }.any { it is ConnectException })
        assertTrue(api.getLanguages().blockingGet().success)

        // The map handed on is kept: the next start (its repository empty, as in a new process) hands it on again
        StreamingSdk.setDnsExtMap(mapOf("tv-portal.example" to DnsExt("tv-portal.example", arrayListOf(backend.origin()))))
        // Emptying the repository and running onCreate again rebuilds the graph. The call below
        // succeeds only if the map reaches the new client.
        DnsRepository.clear()
        app.onCreate()
        assertTrue(app.playerComponent!!.programApi.getLanguages().blockingGet().success)
        // Frees the backend's port.
        backend.stop()
    }
}
