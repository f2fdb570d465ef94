/*
 * Checks the captions and audio-language screens against the stream that is playing. The setup
 * step opens the player, waits until channel id 2 plays and its stream offers two audio and two
 * subtitle tracks. Each test then opens SelectLanguageActivity with a request code (1 shows the
 * captions screen, 2 the audio one), flips its switch and picks a language by the text of its row.
 * It then reads back both the stored preference and the languages of the tracks ExoPlayer
 * selected. The list and the track selection arrive asynchronously, so the helpers wait on the
 * main looper before they read.
 */
package com.obsatec.tv

import android.content.Intent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.C
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.activities.SelectLanguageActivity
import com.obsatec.tv.activities.SettingsActivity
import com.obsatec.tv.kuali.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import storage.AppPreferences

/** Captions and audio language: the switch, the backend's languages, the choice and the player's track selection. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest : PlayerScreenTest() {
    /**
     * Kept so the audio test can still send D-pad keys to the player after it leaves the language
     * screen.
     */
    private lateinit var main: MainActivity

    @Before fun play() {
        main = Harness.openPlayer().get()
        Harness.waitForStream(backend, 2)
        // The track lists can be null or incomplete once the stream is known; the tests compare
        // against the player's selection, so both counts must reach 2 first.
        Harness.waitFor("the stream's languages") { StreamingSdk.getAudioTracks()?.size == 2 && StreamingSdk.getSubtitleTracks()?.size == 2 }
    }

    /**
     * The request code picks the screen: 1 gives the "Captions" title, 2 the SAP one, as the tests
     * assert.
     */
    private fun screen(requestCode: Int) =
        Robolectric.buildActivity(SelectLanguageActivity::class.java, Intent().putExtra("requestCode", requestCode)).setup().get()

    private val SelectLanguageActivity.list get() = findViewById<RecyclerView>(R.id.contentRecycler)

    /**
     * Waits only until the first row is attached, then reads the name of every child the
     * RecyclerView holds at that moment.
     */
    private fun SelectLanguageActivity.names(): List<String> {
        Harness.waitFor("the languages") { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.mItemName).text.toString() }
    }

    /** The languages of the player's selected tracks of [type]. */
    private fun selected(type: Int) = Harness.waitFor("the selection") { StreamingSdk.playerState!!.currentTracks.isTypeSelected(type) }.let {
        // waitFor returns nothing, so let only orders the steps; the language of each selected
        // group of the type comes from its first format.
        StreamingSdk.playerState!!.currentTracks.groups.filter { it.type == type && it.isSelected }.map { it.getTrackFormat(0).language }
    }

    @Test
    fun captionsAreSwitchedOnAndTheirLanguageIsTheSubtitleTrackPlayed() {
        val captions = screen(1)
        assertEquals("Captions", captions.findViewById<TextView>(R.id.titleText).text)
        // The list stays hidden until the switch is on.
        assertEquals(View.GONE, captions.list.visibility)
        captions.toggle()
        assertTrue(captions.findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked)
        assertTrue(AppPreferences.isCcOn())
        assertEquals(View.VISIBLE, captions.list.visibility)
        // The names come from the backend's languages, not from the stream, so three are listed
        // against two subtitle tracks.
        assertEquals(listOf("English", "Spanish", "French"), captions.names())

        captions.list.choose("French")
        // The preference is stored in upper case ("FR") while the track's format reports "fr".
        assertEquals("FR", AppPreferences.getPreferredCcLang())
        assertEquals(listOf("fr"), selected(C.TRACK_TYPE_TEXT))

        // BACK starts SettingsActivity and finishes the language screen.
        Harness.press(captions, KEYCODE_BACK)
        assertEquals(SettingsActivity::class.java.name, shadowOf(captions).nextStartedActivity.component!!.className)
        assertTrue(captions.isFinishing)
    }

    @Test
    fun theAudioLanguageChosenIsPlayedOnEachChannelUntilSapIsTurnedOff() {
        val sap = screen(2)
        assertEquals(sap.getString(R.string.settingSAP), sap.findViewById<TextView>(R.id.titleText).text)
        sap.toggle()
        assertTrue(AppPreferences.isSapOn())
        assertEquals(listOf("English", "Spanish", "German"), sap.names())
        sap.list.choose("Spanish")
        assertEquals("ES", AppPreferences.getSapPreferredLang())
        assertEquals(listOf("es"), selected(C.TRACK_TYPE_AUDIO))

        Harness.press(sap, KEYCODE_BACK)
        Harness.press(main, KEYCODE_DPAD_DOWN)
        // DPAD_DOWN from the first channel goes to the last, id 3; the Spanish choice must carry
        // over to its new stream.
        Harness.waitForStream(backend, 3)
        Harness.waitFor("the new stream's languages") { StreamingSdk.getAudioTracks()?.size == 2 }
        assertEquals(listOf("es"), selected(C.TRACK_TYPE_AUDIO))

        val again = screen(2)
        again.toggle()
        // Flipping the switch again turns SAP off and resets the preferred language.
        assertTrue(!AppPreferences.isSapOn())
        assertEquals("en", AppPreferences.getSapPreferredLang())       // the device's language
        assertEquals(listOf("en"), selected(C.TRACK_TYPE_AUDIO))
    }
}
