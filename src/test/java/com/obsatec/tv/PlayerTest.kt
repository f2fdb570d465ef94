/*
 * Checks the player screen against the test backend: which stream it asks for, its programme
 * overlay, its heartbeats and its error message. The clock is a TestScheduler that the tests move
 * by hand to make each heartbeat due. Each wait polls until the backend or a view shows the
 * expected state.
 */
package com.obsatec.tv

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.SplashActivity
import com.obsatec.tv.kuali.R
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.AppPreferences
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerTest : PlayerScreenTest() {
    override val clock = TestScheduler()

    private fun playStarts() = Harness.playStarts(backend)
    /**
     * By default a channel's stream is expected at its DASH manifest path. The HLS channel passes
     * its own ending.
     */
    private fun waitForStream(channelId: Long, ending: String = "/streams/$channelId/index.mpd") = Harness.waitForStream(backend, channelId, ending)
    private fun openPlayer(intent: Intent? = null) = Harness.openPlayer(intent)

    @Test
    fun theSavedChannelPlaysWithItsProgrammeOverlayAndHeartbeatsAndStopsAndResumesWithTheScreen() {
        AppPreferences.setLastPlayedChannel(3)
        val player = openPlayer()
        waitForStream(3)
        val programme = Harness.app.playerComponent!!.programApi.getProgramDetails(3).blockingFirst().programDetails!!
        Harness.waitFor("the overlay") {
            player.get().findViewById<TextView>(R.id.guide_fragment_program_title_text_view).text == programme.title
        }

        val view = backend.lastViewId(3)
        // Each 15 s step of the test clock brings one more heartbeat for this view: 15 s gives 1,
        // and 30 s gives 2.
        clock.advanceTimeBy(15, TimeUnit.SECONDS)
        Harness.waitFor("the first heartbeat") { backend.heartbeats(view) == 1 }
        clock.advanceTimeBy(15, TimeUnit.SECONDS)
        Harness.waitFor("the second heartbeat") { backend.heartbeats(view) == 2 }

        // Stopping the screen leaves the player idle. The 30 s that follow bring no heartbeat, so
        // the count stays at 2.
        player.pause().stop()
        assertEquals(Player.STATE_IDLE, StreamingSdk.playerState!!.playbackState)
        clock.advanceTimeBy(30, TimeUnit.SECONDS)
        Harness.settle(300)
        assertEquals(2, backend.heartbeats(view))

        // Bringing the screen back starts a second play, which asks for channel 3's stream again.
        player.start().resume()
        Harness.waitFor("playback again") { playStarts().size == 2 }
        waitForStream(3)
    }

    @Test
    fun aTvLinkTunesItsChannelOnStartAndWhileRunning() {
        // Android hands a link to the splash screen (the manifest's VIEW filter), which passes it on
        val link = { id: Int ->
            val splash = Robolectric.buildActivity(SplashActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.parse("tv://com.obsatec.tv.kuali/playback/$id"))).setup().get()
            shadowOf(splash).nextStartedActivity
        }
        // The intent that the splash started becomes the player's launch intent.
        val player = openPlayer(link(5))
        waitForStream(5)

        // The running player (singleTask) gets the next one as a new intent; channel 4 is the HLS one
        player.pause().newIntent(link(4)).resume()
        waitForStream(4, "/streams/4/index.m3u8")
    }

    @Test
    fun aStreamThatCannotBeLoadedShowsThePlayersErrorMessage() {
        val player = openPlayer().get()
        waitForStream(2)
        // With the backend stopped, the tune to channel 1 cannot load its stream. The wait is
        // given a longer limit for the error layout to show.
        backend.stop()
        player.tuneById(1)
        Harness.waitFor("the error message", 30) {
            player.findViewById<View>(R.id.player_error_message_layout).visibility == View.VISIBLE
        }
        assertEquals(player.getString(R.string.defaultError),
            player.findViewById<TextView>(R.id.player_error_message_text_view).text)
    }
}
