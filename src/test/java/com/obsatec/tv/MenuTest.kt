/*
 * Drives the player screen with remote keys and checks which stream plays and what the backend was
 * told. A TestScheduler replaces the computation clock, so heartbeats and developer-mode channel
 * changes happen only when a test calls advanceTimeBy. The tests use channel numbers 101 to 105,
 * which hold ids 2, 4, 1, 5 and 3 in that order. tuned waits until the stream's URL ends as
 * expected and the last play start names the channel. Keys for the overlay menu go through
 * quickly, which skips idling the looper, so the menu cannot fade out between them.
 */
package com.obsatec.tv

import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_0
import android.view.KeyEvent.KEYCODE_1
import android.view.KeyEvent.KEYCODE_2
import android.view.KeyEvent.KEYCODE_4
import android.view.KeyEvent.KEYCODE_6
import android.view.KeyEvent.KEYCODE_8
import android.view.KeyEvent.KEYCODE_9
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_CHANNEL_UP
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MENU
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dvr.ConfirmDialogFragment
import app.dvr.NumberPadDialog
import app.dvr.PinDialogFragment
import com.google.gson.JsonParser
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.DvrActivity
import com.obsatec.tv.activities.GuideActivity
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.activities.SettingsActivity
import com.obsatec.tv.kuali.R
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import storage.AppPreferences
import java.util.concurrent.TimeUnit

/** The player screen's remote keys, overlay menu, number pad, side flipper, PIN and confirmations. */
@RunWith(RobolectricTestRunner::class)
class MenuTest : PlayerScreenTest() {
    override val clock = TestScheduler()

    /** Opens the player on its first channel (number 101, id 2). */
    private fun player(): MainActivity = Harness.openPlayer().get().also { Harness.waitForStream(backend, 2) }

    /**
     * Channel id 4 is served as HLS (.m3u8); every other channel is served as DASH (.mpd).
     */
    private fun tuned(channelId: Long) = Harness.waitForStream(backend, channelId, if (channelId == 4L) "/streams/4/index.m3u8" else "/streams/$channelId/index.mpd")

    /**
     * Keys pressed while the menu shows (it fades in, stays 5 s and fades out): here the looper runs animation
     * frames to their end at once, so the keys go in without it running in between.
     */
    private fun MainActivity.quickly(vararg keys: Int) = keys.forEach {
        // Unlike Harness.press, no looper idling happens between keys.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
    }

    /**
     * The menu button [id], reached with the remote: OK opens the menu unless it shows (a key on it keeps it
     * from fading out), focus moves to the button, OK presses it.
     */
    private fun MainActivity.pressMenuButton(id: Int) {
        // If the menu already shows, an extra OK would press whatever button has focus, so the
        // menu is only opened when it is hidden.
        if (!isMenuVisible()) quickly(KEYCODE_DPAD_CENTER)
        findViewById<View>(id).requestFocus()
        quickly(KEYCODE_DPAD_CENTER)
    }

    @Test
    fun channelKeysZapAroundTheListAndDigitsTuneByNumber() {
        val main = player()
        // UP from 101 (id 2) goes to 102 (id 4).
        Harness.press(main, KEYCODE_DPAD_UP)
        tuned(4)
        clock.advanceTimeBy(15, TimeUnit.SECONDS)           // its first heartbeat puts it among the recently watched
        Harness.waitFor("the heartbeat") { backend.heartbeats(backend.lastViewId(4)) == 1 }
        // Two DOWNs: from 102 back to 101, then wrapping to 105 (id 3).
        Harness.press(main, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        tuned(3)                                   // from the first channel down to the last
        Harness.press(main, KEYCODE_CHANNEL_UP)
        tuned(2)                                   // and up past the last to the first

        // Digit 1 opens the number pad holding it; 0 and 4 make 104, which is id 5.
        Harness.press(main, KEYCODE_1)
        main.dialog<NumberPadDialog>().enter(KEYCODE_0, KEYCODE_4)
        tuned(5)

        // 999 matches no channel: a toast appears and playback stays on id 5.
        Harness.press(main, KEYCODE_9)
        main.dialog<NumberPadDialog>().enter(KEYCODE_9, KEYCODE_9)
        assertEquals(main.getString(R.string.no_such_channel), ShadowToast.getTextOfLatestToast())
        assertEquals(5L, Harness.playStarts(backend).last())

        val recent = main.findViewById<RecyclerView>(R.id.mRecentChannelsRecycler)
        // The recently watched row shows the title of the programme on id 4, the channel whose
        // heartbeat was counted.
        val watched = Harness.app.playerComponent!!.programApi.getProgramDetails(4).blockingFirst().programDetails!!
        Harness.waitFor("the recently watched row") { recent.childCount == 1 }
        assertEquals(watched.title, recent.getChildAt(0).findViewById<TextView>(R.id.mRecentlyWatchedChannelName).text)
        // OK opens the menu, focus moves to the recent row, and OK tunes its channel.
        main.quickly(KEYCODE_DPAD_CENTER)
        recent.getChildAt(0).requestFocus()
        main.quickly(KEYCODE_DPAD_CENTER)
        tuned(4)
    }

    @Test
    fun aBlockedChannelIsSkippedByZappingAndAsksForThePinWhenTunedByNumber() {
        AppPreferences.pcPin = "2468"
        AppPreferences.setParentalControlsOn(true)
        AppPreferences.blockedChannels = listOf(4L)
        val main = player()
        Harness.press(main, KEYCODE_DPAD_UP)
        tuned(1)                                   // 102 (id 4) is passed over

        Harness.press(main, KEYCODE_1)
        // Entering 102 by number asks for the PIN instead of tuning.
        main.dialog<NumberPadDialog>().enter(KEYCODE_0, KEYCODE_2)
        val pin = main.dialog<PinDialogFragment>()
        assertEquals(main.getString(R.string.pin_enter_unlock_channel), pin.requireView().findViewById<TextView>(R.id.title).text)
        // A wrong PIN gives a toast; the 300 ms settle shows that no play start follows, so id 1
        // still plays.
        pin.enter(KEYCODE_1, KEYCODE_1, KEYCODE_1, KEYCODE_1)
        assertEquals(main.getString(R.string.pin_toast_wrong), ShadowToast.getTextOfLatestToast())
        Harness.settle(300)
        assertEquals(1L, Harness.playStarts(backend).last())

        // The same dialog takes a second try; the right PIN tunes id 4.
        pin.enter(KEYCODE_2, KEYCODE_4, KEYCODE_6, KEYCODE_8)
        tuned(4)
    }

    @Test
    fun theMenuButtonsPlayPauseInformFavourRecordAndOpenTheirScreens() {
        val main = player()
        // The first OK opens the menu with the play button focused; the next two OKs pause and
        // resume.
        main.quickly(KEYCODE_DPAD_CENTER)
        assertTrue(main.isMenuVisible())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mPlayerControlView).visibility)
        assertTrue(main.findViewById<View>(R.id.exoplayer_play_button_image_view).isFocused)
        main.quickly(KEYCODE_DPAD_CENTER)
        assertFalse(StreamingSdk.playerState!!.playWhenReady)
        main.quickly(KEYCODE_DPAD_CENTER)
        assertTrue(StreamingSdk.playerState!!.playWhenReady)

        val programme = Harness.app.playerComponent!!.programApi.getProgramDetails(2).blockingFirst().programDetails!!
        // The info button hides the controls and shows the current programme's title.
        main.pressMenuButton(R.id.show_info_btn)
        assertEquals(View.GONE, main.findViewById<View>(R.id.mPlayerControlView).visibility)
        assertEquals(programme.title, main.findViewById<TextView>(R.id.guide_fragment_program_title_text_view).text)

        main.pressMenuButton(R.id.favorite_btn)
        Harness.waitFor("the favourite's answer") { ShadowToast.getTextOfLatestToast()?.contains("Cinema One") == true }
        // The favourite is sent as a POST naming channel id 2 in its path.
        assertEquals("/live/channels/preferred/2", backend.requests().last { it.method == "POST" }.path)

        main.pressMenuButton(R.id.exoplayer_menu_record)
        Harness.waitFor("the recording") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.toast_recording_scheduled) }
        val record = JsonParser.parseString(backend.requests().last { it.path == "/live/recordings" }.body).asJsonObject
        assertEquals(2L, record["channel_id"].asLong)
        // The recording request carries the channel and the programme's start time.
        assertEquals(programme.startTime, record["start_time"].asLong)

        main.pressMenuButton(R.id.mDvr)
        assertEquals(DvrActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.pressMenuButton(R.id.settings_btn)
        // Settings is started for a result, with this request code.
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        assertEquals(34567, settings.requestCode)

        main.pressMenuButton(R.id.inc_channel_number)
        // The settle lets the number pad appear; it is dismissed so the next button press reaches
        // the menu.
        Harness.settle(100)
        main.dialog<NumberPadDialog>().dismiss()
        main.pressMenuButton(R.id.channel_guide)
        assertTrue(main.isGuideVisible())
        // MENU toggles the guide off and on again.
        Harness.press(main, KEYCODE_MENU)
        assertFalse(main.isGuideVisible())
        Harness.press(main, KEYCODE_MENU)
        assertTrue(main.isGuideVisible())
    }

    @Test
    fun zappingWhileTimeShiftedAsksToReturnToLiveAndBackAsksBeforeLeaving() {
        val main = player()
        val programme = Harness.app.playerComponent!!.programApi.getProgramDetails(2).blockingFirst().programDetails!!
        // Playing the programme from its start sends /live/lookback/start, which puts the player
        // behind live.
        main.playProgramFromDetails(programme)
        Harness.waitFor("the programme from its start") { backend.requests().any { it.path == "/live/lookback/start" } }
        Harness.press(main, KEYCODE_DPAD_UP)
        // While time-shifted, zapping shows a confirmation instead of tuning; "yes" goes back to
        // live and tunes the zap's target, id 4.
        val returnToLive = main.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment
        returnToLive.requireView().findViewById<View>(R.id.yesButton).performClick()
        tuned(4)

        main.quickly(KEYCODE_DPAD_CENTER, KEYCODE_BACK)         // the first BACK closes the menu
        assertFalse(main.isMenuVisible())
        // After the menu closes, no exit confirmation is showing yet.
        assertNull(main.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG))
        // Another screen is open, to check that confirming the exit also finishes the app's other
        // screens.
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()    // another screen of the app
        Harness.press(main, KEYCODE_BACK)
        val exit = main.supportFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment
        exit.requireView().findViewById<View>(R.id.yesButton).performClick()
        assertTrue(main.isFinishing)
        // The settle lets the finish reach the guide screen.
        Harness.settle(100)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun theSideFlipperOpensOnlyWhenItsSettingIsOnAndTunesTheChannelChosen() {
        val main = player()
        Harness.press(main, KEYCODE_DPAD_LEFT)
        // With the side-flip setting off, LEFT opens no popup.
        assertNull(shadowOf(Harness.app).latestPopupWindow)

        AppPreferences.isSideFlipOn = true
        Harness.press(main, KEYCODE_DPAD_LEFT)
        val flipper = shadowOf(Harness.app).latestPopupWindow.contentView
        // The keys go to the popup's content view through pre-IME dispatch; DOWN then OK tunes id
        // 3.
        Harness.press(flipper::dispatchKeyEventPreIme, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        tuned(3)
    }

    @Test
    fun developerModeChangesTheChannelAtTheSetInterval() {
        // Developer mode with a 20 s interval: each tick tunes the next number, 101 to 102 (id 4),
        // then 103 (id 1).
        AppPreferences.setDevModeOn(1)
        AppPreferences.autoChannelOn = 20
        val main = player()
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        tuned(4)
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        tuned(1)
        assertFalse(main.isFinishing)
        // The interval ends with its screen: on a new player screen, a tick tunes once
        Harness.closePlayer()
        Harness.settle(300)
        Harness.signIn(backend)
        Harness.openPlayer()
        // The new screen starts on the last played channel, 103 (id 1); one tick moves it to 104
        // (id 5), which is stored as last played.
        tuned(1)
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        tuned(5)
        Harness.settle(300)
        assertEquals(5L, AppPreferences.getLastPlayedChannel())
    }
}
