/*
 * Drives the parental settings through the real screens under Robolectric. Each helper call opens
 * Settings, picks the parental entry and types whole PINs on the dialog's pad, then follows the
 * screen that opens. AppPreferences is the shared state that the assertions read back: the PIN,
 * the switch and the list of blocked channel ids. The first test changes the PIN partway through,
 * so its later checks reopen the screens against the new value.
 */
package com.obsatec.tv

import android.view.KeyEvent.KEYCODE_1
import android.view.KeyEvent.KEYCODE_2
import android.view.KeyEvent.KEYCODE_3
import android.view.KeyEvent.KEYCODE_4
import android.view.KeyEvent.KEYCODE_5
import android.view.KeyEvent.KEYCODE_6
import android.view.KeyEvent.KEYCODE_7
import android.view.KeyEvent.KEYCODE_8
import android.view.KeyEvent.KEYCODE_BACK
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dvr.PinDialogFragment
import app.repository.ChannelManager
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.ChannelsBlockedActivity
import com.obsatec.tv.activities.ParentalControlsActivity
import com.obsatec.tv.activities.SettingsActivity
import com.obsatec.tv.kuali.R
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

/** Parental controls behind their PIN: the switch, changing the PIN and blocking channels. */
@RunWith(RobolectricTestRunner::class)
class ParentalTest : SignedInTest() {
    /**
     * Runs before each test, so every test starts from this PIN. The helper below is checked
     * against it.
     */
    @Before fun pin() {
        AppPreferences.pcPin = "2468"
    }

    /** Settings → Parental controls, with [pins] entered in turn on the PIN's pad; the parental screen if one opened it. */
    private fun parentalControls(vararg pins: IntArray): ParentalControlsActivity? {
        // A fresh settings screen on every call, so each attempt starts from Settings and not from
        // a dialog left open by an earlier attempt.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<RecyclerView>(R.id.mSettingsRecyclerView).choose("Parental controls")
        // Each array is one whole PIN entered on the dialog that the parental entry opened.
        pins.forEach { settings.dialog<PinDialogFragment>().enter(*it) }
        // The settings screen finishing is what tells a PIN that opened parental controls from one
        // that did not. After a wrong PIN it stays open and null comes back.
        return if (settings.isFinishing) Harness.follow(settings, ParentalControlsActivity::class.java) else null
    }

    /**
     * The options list of the parental screen. The tests read its visibility as the effect of the
     * switch.
     */
    private val ParentalControlsActivity.menu get() = findViewById<RecyclerView>(R.id.contentRecycler)

    @Test
    fun theRightPinOpensParentalControlsWhereTheSwitchAndAChangedPinAreKept() {
        // 1111 is not the PIN set in pin(), so no parental screen opens and a toast reports it.
        assertNull(parentalControls(intArrayOf(KEYCODE_1, KEYCODE_1, KEYCODE_1, KEYCODE_1)))
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())

        val parental = parentalControls(intArrayOf(KEYCODE_2, KEYCODE_4, KEYCODE_6, KEYCODE_8))!!
        // With the switch off the options are hidden. Toggling stores the setting and shows the
        // list.
        assertEquals(View.GONE, parental.menu.visibility)
        parental.toggle()
        assertTrue(AppPreferences.isParentalControlsOn)
        assertEquals(View.VISIBLE, parental.menu.visibility)

        // Changing the PIN takes three entries on one dialog: the current PIN, then the new one
        // twice. The title moves to the second prompt only once the current PIN is accepted.
        parental.menu.choose("Change PIN")
        val pin = parental.dialog<PinDialogFragment>()
        val title = pin.requireView().findViewById<TextView>(R.id.title)
        assertEquals("Enter your current PIN", title.text)
        pin.enter(KEYCODE_2, KEYCODE_4, KEYCODE_6, KEYCODE_8)
        assertEquals("Enter a new PIN", title.text)
        pin.enter(KEYCODE_1, KEYCODE_3, KEYCODE_5, KEYCODE_7)
        pin.enter(KEYCODE_1, KEYCODE_3, KEYCODE_5, KEYCODE_7)
        assertEquals("PIN changed", ShadowToast.getTextOfLatestToast())
        // Going back from parental controls starts Settings again.
        Harness.press(parental, KEYCODE_BACK)
        assertEquals(SettingsActivity::class.java.name, shadowOf(parental).nextStartedActivity.component!!.className)

        // Only the changed PIN opens parental controls now: 2468 is refused and 1357 is accepted.
        assertNull(parentalControls(intArrayOf(KEYCODE_2, KEYCODE_4, KEYCODE_6, KEYCODE_8)))
        assertTrue(parentalControls(intArrayOf(KEYCODE_1, KEYCODE_3, KEYCODE_5, KEYCODE_7)) != null)
    }

    @Test
    fun aPinDialogShownAgainAndCancelledTellsItsListenerNothing() {
        // Records each callback in order: "changed" for a changed PIN, and the action string for a
        // verified one.
        val told = ArrayList<String>()
        val pin = PinDialogFragment.create("UNLOCK_CHANNEL", object : PinDialogFragment.PinListener {
            override fun onPinChanged() { told += "changed" }
            override fun onPinVerified(action: String) { told += action }
        })
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The same fragment instance is shown twice. The second showing, cancelled without input,
        // must not report the first showing's result again.
        pin.showNow(settings.supportFragmentManager, PinDialogFragment.TAG)
        pin.enter(KEYCODE_2, KEYCODE_4, KEYCODE_6, KEYCODE_8)
        // Waits before counting, so a callback posted late would already be in told.
        Harness.settle(100)
        assertEquals(listOf("UNLOCK_CHANNEL"), told)

        pin.showNow(settings.supportFragmentManager, PinDialogFragment.TAG)
        pin.dialog!!.cancel()
        Harness.settle(100)
        assertEquals(listOf("UNLOCK_CHANNEL"), told)
    }

    @Test
    fun channelsAreBlockedOneByOneOrAllAtOnce() {
        // The channels must be in the manager before the parental screens open, so the block list
        // has rows to show.
        StreamingSdk.requestChannels()
        Harness.waitFor("the channels") { !ChannelManager.instance.channels.value.isNullOrEmpty() }
        val parental = parentalControls(intArrayOf(KEYCODE_2, KEYCODE_4, KEYCODE_6, KEYCODE_8))!!
        parental.toggle()
        parental.menu.choose("Block channels")
        val blocks = Harness.follow(parental, ChannelsBlockedActivity::class.java)
        val rows = blocks.findViewById<RecyclerView>(R.id.rvChannel)
        // Six rows: the block-all row on top and five channels below it.
        Harness.waitFor("the channels") { rows.childCount == 6 }
        fun label(row: Int) = rows.getChildAt(row).findViewById<TextView>(R.id.mChannelNumber).text.toString()
        // Channel numbers of the rows whose lock icon was drawn from ic_lock. Row 0, the block-all
        // row, is skipped.
        fun locked() = (1 until 6).filter { shadowOf(rows.getChildAt(it).findViewById<ImageView>(R.id.mLock).drawable).createdFromResId == R.drawable.ic_lock }.map(::label)
        assertEquals("Block all channels", label(0))
        assertEquals(listOf("101", "102", "103", "104", "105"), (1 until 6).map(::label))

        rows.choose("102")
        // Choosing number 102 stores id 4, so the stored list holds channel ids and not the
        // numbers shown.
        assertEquals(listOf(4L), AppPreferences.blockedChannels)
        assertEquals(listOf("102"), locked())

        rows.choose("Block all channels")
        // Blocking all stores every loaded id. The ids are compared as sets because the stored
        // order is not checked, and the top row then switches to the unblock label.
        assertEquals(ChannelManager.instance.channels.value!!.map { it.id }.toSet(), AppPreferences.blockedChannels.toSet())
        assertEquals(5, locked().size)
        assertEquals("Unblock all channels", label(0))
        rows.choose("Unblock all channels")
        assertEquals(emptyList<Long>(), AppPreferences.blockedChannels)
        assertEquals(emptyList<String>(), locked())

        // One channel is left blocked before leaving. Back from the block list starts parental
        // controls, whose first row then counts it as "1 blocked".
        rows.choose("104")
        Harness.press(blocks, KEYCODE_BACK)
        val back = Harness.follow(blocks, ParentalControlsActivity::class.java)
        assertEquals("1 blocked", back.menu.getChildAt(0).findViewById<TextView>(R.id.mItemValue).text)
    }
}
