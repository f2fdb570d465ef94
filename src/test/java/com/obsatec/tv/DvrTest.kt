/*
 * Robolectric tests of the DVR library and recording playback, driven through the same keys and
 * buttons a user would press. The player opens, its menu's DVR button starts the library, and the
 * tests check what the screens show and which requests reach the backend. A TestScheduler serves
 * as the clock, so the 15-second DVR heartbeats are sent only when a test advances it. The guide's
 * recording marks are read from GuideRepository's stored days.
 */
package com.obsatec.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_2
import android.view.KeyEvent.KEYCODE_4
import android.view.KeyEvent.KEYCODE_6
import android.view.KeyEvent.KEYCODE_8
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.dvr.ConfirmDialogFragment
import app.dvr.PinDialogFragment
import app.dvr.RecordingOptionsDialog
import com.google.gson.JsonParser
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.DvrActivity
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.kuali.R
import guide.GuideRepository
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import storage.AppPreferences
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DvrTest : PlayerScreenTest() {
    /**
     * Replaces the base test's clock. The heartbeat test advances it 15 seconds at a time so that
     * heartbeats are sent.
     */
    override val clock = TestScheduler()

    /**
     * Kept so a test can bring the same MainActivity back with the library's hand-off intent.
     */
    private lateinit var player: ActivityController<MainActivity>

    /** The DVR screen, opened with the player menu's DVR button as a user would; the player goes to the background. */
    private fun library(): DvrActivity {
        player = Harness.openPlayer()
        val main = player.get()
        // Waits for channel 2's stream first, then presses OK on the player and chooses the menu's
        // DVR button.
        Harness.waitForStream(backend, 2)
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KEYCODE_DPAD_CENTER))
        main.findViewById<View>(R.id.mDvr).choose()
        val intent = shadowOf(main).nextStartedActivity
        // The player is paused and stopped before the library is built, as it would be once it
        // goes to the background.
        player.pause().stop()
        // On a device the recordings call answers once the screen is up; the stub here could answer while it starts
        val later = TestScheduler()
        // The IO scheduler is swapped only while DvrActivity is set up, so the recordings call
        // waits in the queue of later. Clearing the handler restores the default scheduler, and
        // triggerActions then runs the queued call.
        RxJavaPlugins.setIoSchedulerHandler { later }
        val dvr = Robolectric.buildActivity(DvrActivity::class.java, intent).setup().get()
        RxJavaPlugins.setIoSchedulerHandler(null)
        later.triggerActions()
        // Polls until the category grid has at least one child.
        Harness.waitFor("the recordings") { dvr.findViewById<ViewGroup>(R.id.category_grid).childCount > 0 }
        return dvr
    }

    /**
     * Collects, depth-first and in view order, the text of each shown TextView with this id.
     * Hidden views are skipped, so only what the user sees is compared.
     */
    private fun texts(root: View, id: Int): List<String> = when {
        root.id == id && root is TextView && root.isShown -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) }
        else -> emptyList()
    }

    /** The shown item titled [title], the focusable view that holds its title. */
    private fun DvrActivity.item(title: String): View {
        fun find(v: View): View? = when {
            // A match needs the title id, a shown view and the exact text. The first match in
            // depth-first order wins.
            v.id == R.id.mItemName && v is TextView && v.isShown && v.text == title -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var item = find(window.decorView)!!
        // The title text is not focusable, so the loop climbs to the nearest focusable ancestor,
        // the cell that takes focus and OK.
        while (!item.isFocusable) item = item.parent as View
        return item
    }

    /** Moves focus to the item titled [title] and presses OK on it. */
    private fun DvrActivity.choose(title: String) = item(title).choose()

    private fun DvrActivity.options(): View {
        // The dialog's view exists only after its fragment transaction has run, so the test waits
        // for it before reading it.
        Harness.waitFor("the options") { supportFragmentManager.findFragmentByTag(RecordingOptionsDialog.getLogTag())?.view != null }
        return (supportFragmentManager.findFragmentByTag(RecordingOptionsDialog.getLogTag()) as DialogFragment).requireView()
    }

    /** Whether the guide's programme on channel 3 starting at [start] is marked recorded; null until its day is in. */
    private fun markedRecorded(start: Long) = GuideRepository.get(Harness.app).days.value?.filter { it.dayStart <= start }?.maxByOrNull { it.dayStart }
        ?.data?.firstOrNull { it.channelId == 3L }?.events?.firstOrNull { it.startTime == start }?.hasDvr

    /** Waits until no guide day has been fetched for a second: the refresh and the daily update's first run both download the days at start, and a day fetched before a deletion but stored after it would bring back the old mark. */
    private fun guideDownloaded() {
        // Starting at -1 means the first poll can never match, so at least two polls happen.
        var fetched = -1
        Harness.waitFor("the guide's downloads to end", 30) {
            // Counts the backend's per-day event requests. The wait ends on the first poll whose
            // count equals the one before: counts 12, 20, 20 end it on the third poll. A changed
            // count lets the app settle before the next poll.
            val now = backend.requests().count { it.path.endsWith("/events") }
            (now == fetched).also { fetched = now; if (!it) Harness.settle() }
        }
    }

    @Test
    fun theLibraryListsRecordingsByCategoryOpensASeriesEpisodesDeletesOneAndGoesBack() {
        val dvr = library()
        val screen = dvr.window.decorView
        // Category titles in the order shown, then item titles across all categories. The storage
        // label is the string resource filled in with 20 percent.
        assertEquals(listOf("Feature Film", "Series"), texts(screen, R.id.mTitle))
        assertEquals(listOf("Last Orbit", "Harbor Street", "Wild Coasts"), texts(screen, R.id.mItemName))
        assertEquals(dvr.getString(R.string.dvr_percent_used, 20), dvr.findViewById<TextView>(R.id.mDvrStorageUsed).text)

        // Focus alone, after settling, updates the header title; no press is needed.
        dvr.item("Harbor Street").requestFocus()
        Harness.settle(300)
        assertEquals("Harbor Street", dvr.findViewById<TextView>(R.id.tvAssetTitle).text)
        dvr.choose("Harbor Street")
        // Choosing the series replaces the grid's items with its episodes.
        Harness.waitFor("the series' episodes") { texts(dvr.window.decorView, R.id.mItemName) == listOf("Low Tide", "The Regatta") }

        // Low Tide (rec-4), the series' second recording: its guide programme loses the recording mark, The Regatta's keeps it
        val starts = Harness.app.playerComponent!!.programApi.getDvrPrograms().blockingGet().recordedPrograms.recordedPrograms.associate { it.id to it.startTime!! }
        guideDownloaded()
        // Checks that the mark is there before deleting, so the later false shows a change.
        Harness.waitFor("the guide's recorded programmes") { markedRecorded(starts["rec-4"]!!) == true }
        dvr.choose("Low Tide")
        dvr.options().findViewById<View>(R.id.deleteButton).performClick()
        val options = dvr.supportFragmentManager.findFragmentByTag(RecordingOptionsDialog.getLogTag())!!
        // The delete button opens the confirmation as a child of the options dialog, and yes
        // confirms it.
        Harness.waitFor("the confirmation") { options.childFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG)?.view != null }
        options.childFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG)!!.requireView().findViewById<View>(R.id.yesButton).performClick()
        Harness.waitFor("the deletion") { texts(dvr.window.decorView, R.id.mItemName) == listOf("The Regatta") }
        // The last request to the recording's path must be a DELETE.
        assertEquals("DELETE", backend.requests().last { it.path == "/live/recordings/rec-4" }.method)
        val left = Harness.app.playerComponent!!.programApi.getDvrPrograms().blockingGet().recordedPrograms.recordedPrograms.map { it.id }
        assertFalse("rec-4" in left)
        // False, not null: the day is loaded and the programme is found, and only its mark is
        // cleared. The rec-2 programme keeps its mark.
        assertEquals(false, markedRecorded(starts["rec-4"]!!))
        assertEquals(true, markedRecorded(starts["rec-2"]!!))

        // The first BACK returns from the episodes to the categories without finishing; the second
        // BACK finishes the screen.
        Harness.press(dvr, KEYCODE_BACK)
        Harness.waitFor("the categories") { texts(dvr.window.decorView, R.id.mItemName).contains("Last Orbit") }
        assertFalse(dvr.isFinishing)
        Harness.press(dvr, KEYCODE_BACK)
        assertTrue(dvr.isFinishing)
    }

    @Test
    fun resumingARecordingPlaysItInThePlayerWithDvrHeartbeats() {
        val dvr = library()
        dvr.choose("Last Orbit")
        // Resume hands playback to MainActivity through an intent instead of playing inside the
        // library.
        dvr.options().findViewById<View>(R.id.resumeButton).performClick()
        val handOff: Intent = shadowOf(dvr).nextStartedActivity
        assertEquals(MainActivity::class.java.name, handOff.component!!.className)

        // The player (singleTask) comes back with the hand-off as its new intent
        val player = player.newIntent(handOff).restart().resume().get()
        Harness.waitFor("the recording's stream") {
            StreamingSdk.playerState?.currentMediaItem?.localConfiguration?.uri?.toString()?.endsWith("/streams/2/recordings/rec-1/index.mpd") == true
        }
        // The dvr/start body names the recording in dvr_recording_id.
        val start = JsonParser.parseString(backend.requests().last { it.path == "/live/dvr/start" }.body).asJsonObject
        assertEquals("rec-1", start["dvr_recording_id"].asString)
        // Playback resumes at the saved position, at or past 1,800,000 ms, which is 30 minutes.
        Harness.waitFor("the saved position") { StreamingSdk.playerState!!.currentPosition >= 1_800_000 }
        // Advancing the test clock by 15 s is what makes the player send a heartbeat.
        clock.advanceTimeBy(15, TimeUnit.SECONDS)
        Harness.waitFor("a DVR heartbeat") { backend.requests().any { it.path == "/live/dvr/continue" } }
        // While a recording plays, the channel number label reads "DVR".
        assertEquals("DVR", player.findViewById<TextView>(R.id.channel_number_text_view).text)
        // A heartbeat the backend fails does not end them
        fun heartbeats() = backend.requests().count { it.path == "/live/dvr/continue" }
        val sent = heartbeats()
        // The backend fails the next heartbeat. Each poll advances 15 s, and the wait needs two
        // heartbeats beyond the count taken before, so at least one comes after the failure.
        backend.failNext("/live/dvr/continue")
        Harness.waitFor("the heartbeats after a failed one") { clock.advanceTimeBy(15, TimeUnit.SECONDS); heartbeats() >= sent + 2 }

        // BACK from a recording returns to the library
        Harness.press(player, KeyEvent.KEYCODE_BACK)
        // BACK starts the library activity again.
        assertEquals(DvrActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRecordingOfABlockedChannelAsksForThePinBeforeItPlays() {
        val dvr = library()
        // Sets a PIN, turns parental controls on and blocks channel 2. Last Orbit plays from
        // channel 2's streams in the resume test.
        AppPreferences.pcPin = "2468"
        AppPreferences.setParentalControlsOn(true)
        AppPreferences.blockedChannels = listOf(2L)
        dvr.choose("Last Orbit")
        dvr.options().findViewById<View>(R.id.resumeButton).performClick()
        val main = player.newIntent(shadowOf(dvr).nextStartedActivity).restart().resume().get()
        val pin = main.dialog<PinDialogFragment>()
        // Nothing may start before the PIN is entered.
        assertFalse(backend.requests().any { it.path == "/live/dvr/start" })
        // Keys 2, 4, 6, 8 match the stored PIN, and only then is dvr/start sent.
        pin.enter(KEYCODE_2, KEYCODE_4, KEYCODE_6, KEYCODE_8)
        Harness.waitFor("the recording's start") { backend.requests().any { it.path == "/live/dvr/start" } }
    }
}
