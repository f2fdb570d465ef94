/*
 * Shows a parental-controls settings screen: a switch row that saves the on/off state to
 * AppPreferences and shows or hides a two-entry menu list. Choosing the channel-block entry opens
 * ChannelsBlockedActivity and closes this screen. Choosing the change-PIN entry opens a PIN dialog
 * in "CHANGE_PIN" mode, and a successful change shows a toast. onCreate must run before onResume,
 * because it creates the adapter that onResume fills with the blocked-channel count. Back
 * navigation always goes to SettingsActivity.
 */
package com.obsatec.tv.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ParentalControlAdapter
import base.BaseStreamingActivity
import com.obsatec.tv.kuali.R
import app.dvr.PinDialogFragment
import app.guide.setGone
import app.guide.setVisible
import storage.AppPreferences

class ParentalControlsActivity : BaseStreamingActivity(),
    ParentalControlAdapter.OnItemSelectedListener, PinDialogFragment.PinListener {

    companion object {
        private val TAG = ParentalControlsActivity::class.simpleName
    }

    private lateinit var parentalControlsAdapter: ParentalControlAdapter

    /**
     * The click listener sits on the whole row, so the switch is toggled here and its new state is
     * read afterwards; for example, off becomes on, true is saved and the list is shown.
     */
    private fun onToggleClick(view: View?) {
        findViewById<SwitchCompat>(R.id.toggleSwitch).toggle()
        AppPreferences.setParentalControlsOn(
            findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked
        )
        updateContentVisibility(findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked)
    }

    /**
     * Uses gone rather than hidden, so the list takes no layout space while parental controls are
     * off.
     */
    private fun updateContentVisibility(visible: Boolean) {
        if (visible) {
            setVisible(findViewById<RecyclerView>(R.id.contentRecycler))
        } else {
            setGone(findViewById<RecyclerView>(R.id.contentRecycler))
        }
    }

    private fun showPinDialog(action: String) {
        val fragmentManager = supportFragmentManager
        val logTag = PinDialogFragment.TAG
        // Skips creating a dialog when one with this tag is already attached, so quick repeated
        // clicks do not stack two PIN dialogs.
        if (fragmentManager.findFragmentByTag(logTag) == null) {
            val dialog = PinDialogFragment.create(action, this)
            dialog.show(fragmentManager, logTag)
        }
    }

    private fun updateAdapterCount() {
        // Reads the count fresh from preferences on each call, so changes made elsewhere appear
        // when this screen resumes.
        val numBlocked = AppPreferences.blockedChannels.size
        parentalControlsAdapter.setNumBlockedChannels(numBlocked)
    }

    // region listeners
    override fun onItemSelected(title: String) {
        // Menu entries are matched by their displayed text, so these strings must match the ones
        // added to the list in onCreate.
        if (title == getString(R.string.parental_control_channel_block)) {
            val channelsIntent = Intent(this, ChannelsBlockedActivity::class.java)
            startActivity(channelsIntent)
            finish()
        } else if (title == getString(R.string.parental_control_change_pin)) {
            showPinDialog("CHANGE_PIN")
        }
    }

    override fun onPinVerified(action: String) {
        // nothing for now
    }

    override fun onPinChanged() {
        Toast.makeText(this, R.string.pin_changed, Toast.LENGTH_SHORT).show()
    }
    // endregion

    override fun onBackPressed() {
        // Starts SettingsActivity before the default back handling closes this screen, so back
        // leads to settings whatever screen opened this one.
        val settingsIntent = Intent(this, SettingsActivity::class.java)
        startActivity(settingsIntent)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parental_controls)

        val linearLayoutManager = LinearLayoutManager(this)
        val menuItems = ArrayList<String>()
        menuItems.add(getString(R.string.parental_control_channel_block))
        menuItems.add(getString(R.string.parental_control_change_pin))

        findViewById<RecyclerView>(R.id.contentRecycler).layoutManager = linearLayoutManager
        parentalControlsAdapter = ParentalControlAdapter(menuItems, this)
        // The adapter must be assigned here, before onResume calls updateAdapterCount; reading the
        // lateinit field earlier would throw.
        findViewById<RecyclerView>(R.id.contentRecycler).adapter = parentalControlsAdapter

        // Get the current parental controls value from prefs
        val parentControlsOn = AppPreferences.isParentalControlsOn
        // The switch and list visibility start from the saved preference, not from any state in
        // the layout.
        findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked = parentControlsOn
        updateContentVisibility(findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked)

        findViewById<View>(R.id.toggleRow)
            .setOnClickListener { view: View? -> onToggleClick(view) }
    }

    override fun onResume() {
        super.onResume()
        updateAdapterCount()
    }
}
