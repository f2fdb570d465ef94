/*
 * Robolectric tests of the programme guide inside the player. They cover key navigation on a
 * shared timeline, the date picker, the programme dialog's watch, lookback, record and start-over
 * actions, a series recording and its cancellation, and the standalone guide screen. Expected
 * titles come from the same API the app reads, so assertions follow the backend's schedule at
 * whatever time the test runs. Moves wait 250 ms first because the guide drops key moves 200 ms
 * apart.
 */
package com.obsatec.tv

import android.content.Intent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MENU
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.GuideProgramAdapter
import app.dvr.ConfirmDialogFragment
import app.dvr.ProgramGuideDialog
import com.google.gson.JsonParser
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.GuideActivity
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.fragments.GuideFragment
import com.obsatec.tv.kuali.R
import guide.GuideRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GuideTest : PlayerScreenTest() {
    /**
     * A getter, so each use reads the component of the current application.
     */
    private val api get() = Harness.app.playerComponent!!.programApi


    /** The stub's programme on [channelId] at [time]. */
    private fun programme(channelId: Long, time: Long = System.currentTimeMillis()): ProgramDetails =
        api.getProgramDetailsAt(channelId, time).blockingGet().programDetails!!

    /** The player with its guide open (MENU), once today's programmes are in and the playing channel's has focus. */
    private fun guide(): MainActivity {
        // Opens the player, waits for channel 2's stream, then MENU brings up the guide.
        val main = Harness.openPlayer().get()
        Harness.waitForStream(backend, 2)
        Harness.press(main, KEYCODE_MENU)
        assertTrue(main.isGuideVisible())
        // Channel 2's current programme, which should take focus once today's data is in.
        val now = programme(2).title
        Harness.waitFor("today's programmes") { focusedTitle(main) == now }
        return main
    }

    /**
     * The focused cell's programme title, or null when focus sits on a view without one, such as
     * the time bar.
     */
    private fun focusedTitle(main: MainActivity) = main.focused()?.findViewById<TextView>(R.id.mProgramTitle)?.text?.toString()

    private fun MainActivity.focused(): View? = window.decorView.findFocus()

    /** Moves with [key], at a person's pace (the guide drops moves 200 ms apart), until the cell of [expected] has focus. */
    private fun move(main: MainActivity, key: Int, expected: ProgramDetails) {
        // 250 ms is past the 200 ms window in which the guide drops a second move.
        Harness.settle(250)
        Harness.remote(key)
        // The move is checked by polling, since focus changes after the key is handled.
        Harness.waitFor("${expected.title} to take focus") { focusedTitle(main) == expected.title }
    }

    /** OK on the cell with focus: its programme's dialog, read as a person does, once the details are in (they bring its lookback). */
    private fun dialog(main: MainActivity): ProgramGuideDialog {
        Harness.press(main, KEYCODE_DPAD_CENTER)
        // The dialog is a child of the guide fragment, found by its tag. The lookback button
        // turning visible marks that the details have arrived.
        val guide = main.supportFragmentManager.findFragmentById(R.id.guide_fragment) as GuideFragment
        val dialog = guide.childFragmentManager.findFragmentByTag(ProgramGuideDialog.tag) as ProgramGuideDialog
        Harness.waitFor("the programme's details") { dialog.requireView().findViewById<View>(R.id.mDialogLookbackBtn).visibility == View.VISIBLE }
        return dialog
    }

    /** MENU back into the guide, at a person's pace (the guide drops a selection 200 ms after the last), on the playing channel's [programme]. */
    private fun reopen(main: MainActivity, programme: ProgramDetails) {
        // The same 250 ms wait lets the guide keep the selection before MENU.
        Harness.settle(250)
        Harness.press(main, KEYCODE_MENU)
        Harness.waitFor("the playing channel's cell") { focusedTitle(main) == programme.title }
    }

    /**
     * Clicks the button with this id in the dialog's view.
     */
    private fun ProgramGuideDialog.press(button: Int) = requireView().findViewById<View>(button).performClick()

    @Test
    fun theGuideShowsEachChannelsProgrammesOnOneTimelineAndKeysAndTheDatePickerMoveThroughIt() {
        val main = guide()
        val rows = main.findViewById<RecyclerView>(R.id.recycler_guide_channels)
        // The first four rows show channel numbers 101 to 104 in order.
        assertEquals(listOf("101", "102", "103", "104"), (0 until 4).map { rows.getChildAt(it).findViewById<TextView>(R.id.mGuideChannelNumber).text })
        assertEquals(programme(2).title, focusedTitle(main))                // the playing channel, now
        val now = System.currentTimeMillis()                                 // the stored programmes of a window include those running past it
        // A one-minute window starting now must include channel 2's running programme, even though
        // it began before now.
        assertTrue(GuideRepository.get(Harness.app).getEvents(now, now + 60_000).any { it.channelId == 2L && it.title == programme(2).title })

        val nature = programme(4)
        // The moves below show the row order under the playing channel: 4, 1, 5, 3.
        move(main, KEYCODE_DPAD_DOWN, nature)
        // The header shows the title of the focused programme.
        assertEquals(nature.title, main.findViewById<TextView>(R.id.selected_program_title).text)
        // Channel 4's next programme, found at nature's end time. Right moves to it and left comes
        // back.
        val next = programme(4, nature.endTime!!)
        move(main, KEYCODE_DPAD_RIGHT, next)
        move(main, KEYCODE_DPAD_LEFT, nature)
        // Each row's focus lands on the programme airing at nature's start, not on the row's
        // current one.
        for (channel in listOf(1L, 5L, 3L)) move(main, KEYCODE_DPAD_DOWN, programme(channel, nature.startTime))   // rows keep the time moved to
        for (channel in listOf(5L, 1L, 4L, 2L)) move(main, KEYCODE_DPAD_UP, programme(channel, nature.startTime))  // a row a press, into view
        Harness.settle(250)
        // UP from the top row moves focus onto the time bar.
        Harness.remote(KEYCODE_DPAD_UP)                                      // above the first row: the time bar
        Harness.waitFor("the time bar") { main.focused()?.id == R.id.ll_current_time }

        // The time bar opens the date picker; the day after tomorrow shows that day's midday programmes
        Harness.remote(KEYCODE_DPAD_CENTER)
        // The date picker is shown as a dialog, and its date list is read from the latest dialog.
        val dates = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_guide_dates)
        val days = (0 until dates.childCount).map { dates.getChildAt(it).findViewById<TextView>(R.id.mDateButton) }
        // Index 1 is today, so index 3 is two days later.
        assertEquals(main.getString(R.string.today), days[1].text)
        // D-pad down from the day with focus (today on a TV; here the first, as a detached view takes the framework's touch mode)
        repeat(3 - days.indexOfFirst { it.isFocused }) { Harness.remote(KEYCODE_DPAD_DOWN) }
        assertTrue(days[3].isFocused)
        Harness.remote(KEYCODE_DPAD_CENTER)
        // The adapter gives a timestamp for each date; this one is used as the day's time.
        val midday = (dates.adapter as app.adapters.GuideDateAdapter).getData()[3]
        val title = programme(2, midday).title
        Harness.waitFor("the other day's programme") {
            val cell = main.focused()
            val row = cell?.parent as? RecyclerView
            // Passes only when the focused cell has channel 2's title at that time and sits at the
            // position findEventIndex gives for a second after it. This shows the row scrolled to
            // the right event, not merely to a programme with a matching title.
            row != null && focusedTitle(main) == title && row.getChildAdapterPosition(cell) == (row.adapter as GuideProgramAdapter).findEventIndex(midday + 1000)
        }
    }

    @Test
    fun theProgrammeDialogWatchesLooksBackRecordsAndStartsOverTheProgrammeOnAir() {
        val main = guide()
        val nature = programme(4)
        move(main, KEYCODE_DPAD_DOWN, nature)
        var dialog = dialog(main)
        // The dialog opens on the focused programme.
        assertEquals(nature.title, dialog.requireView().findViewById<TextView>(R.id.mDialogTitleText).text)
        dialog.press(R.id.mDialogWatchBtn)
        // Watch tunes channel 4's HLS stream and closes the guide.
        Harness.waitForStream(backend, 4, "/streams/4/index.m3u8")
        assertFalse(main.isGuideVisible())

        // Back in the guide (on the channel now playing): look back
        reopen(main, nature)
        dialog(main).press(R.id.mDialogLookbackBtn)
        // Lookback plays channel 4 from nature's start time as a DASH stream and reports
        // channel_id 4 to lookback/start.
        Harness.waitForStream(backend, 4, "/streams/4/lookback/${nature.startTime}/index.mpd")
        Harness.waitFor("the lookback's start") { backend.requests().any { it.path == "/live/lookback/start" } }
        val lookback = JsonParser.parseString(backend.requests().last { it.path == "/live/lookback/start" }.body).asJsonObject
        assertEquals(4L, lookback["channel_id"].asLong)

        reopen(main, nature)
        dialog(main).press(R.id.mDialogRecordProgramBtn)
        // Recording the programme on air puts the mark on the focused cell.
        Harness.waitFor("the recording mark") { main.focused()!!.findViewById<View>(R.id.mRecordingText).visibility == View.VISIBLE }
        assertNull(GuideRepository.get(Harness.app).findEvent(4, nature.startTime + 1))   // its stored copy is dropped
        val record = JsonParser.parseString(backend.requests().last { it.path == "/live/recordings" }.body).asJsonObject
        // The recording request carries the programme's start time.
        assertEquals(nature.startTime, record["start_time"].asLong)

        // Recorded and started: the dialog now starts it over
        dialog = dialog(main)
        assertEquals(main.getString(R.string.dvr_start_over), dialog.requireView().findViewById<TextView>(R.id.mDialogRecordProgramBtn).text)
        // The recording id is read from the API once the programme is recorded.
        val recording = programme(4).dvrRecordingId!!
        dialog.press(R.id.mDialogRecordProgramBtn)
        Harness.waitFor("the recording's start") { backend.requests().any { it.path == "/live/dvr/start" } }
        assertTrue(StreamingSdk.playerState!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/streams/4/recordings/$recording/index.mpd"))
        val start = JsonParser.parseString(backend.requests().last { it.path == "/live/dvr/start" }.body).asJsonObject
        assertEquals(recording, start["dvr_recording_id"].asString)
        // Under 5 s means playback starts at the recording's beginning, not at the live point.
        assertTrue(StreamingSdk.playerState!!.currentPosition < 5_000)          // from its start
    }

    @Test
    fun aComingProgrammeCanBeRecordedWithItsSeriesAndTheRecordingCancelled() {
        val main = guide()
        val nature = programme(4)
        move(main, KEYCODE_DPAD_DOWN, nature)
        val next = programme(4, nature.endTime!!)
        move(main, KEYCODE_DPAD_RIGHT, next)
        // The coming programme is recorded as a series by a POST to a path built from its seriesId
        // and seasonNumber.
        dialog(main).press(R.id.mDialogRecordSeriesBtn)
        Harness.waitFor("the series recording") { backend.requests().any { it.method == "POST" && it.path.startsWith("/live/series/") } }
        assertEquals("/live/series/${next.seriesId}/seasons/${next.seasonNumber}", backend.requests().last { it.method == "POST" }.path)
        Harness.waitFor("the recording mark") { main.focused()!!.findViewById<View>(R.id.mRecordingText).visibility == View.VISIBLE }

        val dialog = dialog(main)
        // For a coming programme that is recorded, the button offers cancel instead of start over.
        assertEquals(main.getString(R.string.cancel_recording), dialog.requireView().findViewById<TextView>(R.id.mDialogRecordProgramBtn).text)
        val recording = programme(4, next.startTime).dvrRecordingId!!
        dialog.press(R.id.mDialogRecordProgramBtn)
        // Cancel asks for confirmation in a child of the programme dialog.
        Harness.waitFor("the confirmation") { dialog.childFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG)?.view != null }
        val confirm = dialog.childFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment
        confirm.requireView().findViewById<View>(R.id.yesButton).performClick()
        // After the DELETE of the recording's path, the mark goes and the API reports no recording
        // id.
        Harness.waitFor("the recording's deletion") { backend.requests().any { it.method == "DELETE" && it.path == "/live/recordings/$recording" } }
        Harness.waitFor("the recording mark to go") { main.focused()!!.findViewById<View>(R.id.mRecordingText).visibility == View.GONE }
        assertEquals(null, programme(4, next.startTime).dvrRecordingId)
    }

    @Test
    fun theGuideScreenShowsItsLayoutAndClosesOnExit() {
        // A plain launch keeps the screen open with its container. An "EXIT" extra set to true
        // makes it finish during setup.
        val screen = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        assertTrue(screen.findViewById<View>(R.id.guide_fragment_container) != null)
        assertFalse(screen.isFinishing)
        val exit = Robolectric.buildActivity(GuideActivity::class.java, Intent().putExtra("EXIT", true)).setup().get()
        assertTrue(exit.isFinishing)
    }
}
