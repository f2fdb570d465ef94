/*
 * Shows a settings screen as one RecyclerView whose adapter is swapped between a top-level list
 * and the about, developer-options and appearance submenus. Each of these is a SettingsAdapter
 * told apart by its string tag. Rows are built as Triples of title, an Int kind and a current
 * value read from AppPreferences. Taps and edits come back through onValueChanged, which picks the
 * action by comparing the row title with the same localized strings used to build the rows.
 * Actions write preferences and refresh the list, open dialogs, or start another activity and
 * finish this one, and back from any submenu restores the top-level adapter instead of finishing.
 */
package com.obsatec.tv.activities

import app.adapters.BaseSettingsAdapter
import app.adapters.SettingsAdapter
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseStreamingActivity
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.kuali.R
import app.dvr.NumberPadDialog
import app.dvr.PinDialogFragment
import app.dvr.TestGuideDialog
import app.guide.isTrue
import app.guide.runOnMainThreadDelayed
import app.guide.setGone
import app.guide.setVisible
import sync.GuideSync
import storage.AppPreferences

/**
 * Formatted into the build-version row title and again into the matching branch of onValueChanged;
 * both must use this same value or taps on that row fall through to the else toast.
 */
private const val INFO_VERSION = "1.7.16-kuali"

/**
 * Acts as the click listener for every adapter it creates and as the PIN listener for the
 * parental-controls dialog.
 */
class SettingsActivity : BaseStreamingActivity(), BaseSettingsAdapter.OnSettingClickListener, PinDialogFragment.PinListener {

    /**
     * Submenu adapters are built on first use and kept for the activity's life; only this one is
     * cleared on back, so developer rows are rebuilt from current preferences the next time they
     * open.
     */
    private var mDevelopModeAdapter: SettingsAdapter? = null
    private var mInfoAdapter: SettingsAdapter? = null
    private var mAppearanceAdapter: SettingsAdapter? = null
    /**
     * Top-level adapter, set in onCreate and put back whenever back is pressed inside a submenu.
     */
    private lateinit var mSettingsAdapter: SettingsAdapter
    private var buildVersionClickCount = 0

    companion object {
        private val TAG: String? = SettingsActivity::class.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        buildVersionClickCount = 0

        val rvSettings: RecyclerView = findViewById(R.id.mSettingsRecyclerView)
        rvSettings.layoutManager = LinearLayoutManager(this)
        mSettingsAdapter = SettingsAdapter("settingsAdapter", buildSettingsItems(), this)
        rvSettings.adapter = mSettingsAdapter

        findViewById<AppCompatButton>(R.id.mSettingsLogOutBtn).setOnClickListener { logout() }
    }

    /**
     * Returns straight to the top-level list from any submenu, including appearance, which is
     * opened from developer options; only at the top level does back leave the activity.
     */
    override fun onBackPressed() {
        if (isAnySubmenuShown()) {
            findViewById<RecyclerView>(R.id.mSettingsRecyclerView).adapter = mSettingsAdapter
            findViewById<TextView>(R.id.mSettingsTitle).text = getString(R.string.settings)
            // The log-out button is shown only from the about submenu, so it is hidden again here.
            setGone(findViewById<AppCompatButton>(R.id.mSettingsLogOutBtn))
            mDevelopModeAdapter = null
        } else {
            super.onBackPressed()
        }
    }

    private fun isAnySubmenuShown(): Boolean {
        return isInfoAdapterShown() || isDevelopModeAdapterShown() || isAppearanceAdapterShown()
    }

    /**
     * Each Triple is title, Int kind and value; across these builders kinds 0 and 1 carry Boolean
     * values and kind 2 carries Int values. Titles double as the keys onValueChanged matches on.
     */
    private fun buildSettingsItems(): ArrayList<Triple<String, Int, Any>> {
        return ArrayList<Triple<String, Int, Any>>().apply {
            add(Triple(getString(R.string.settingCaption), 0, true))
            add(Triple(getString(R.string.settingSAP), 0, true))
            add(Triple(getString(R.string.parental_controls), 0, true))
            add(Triple(getString(R.string.about), 0, true))
        }
    }

    /**
     * The username row has no branch in onValueChanged, so tapping it shows the to-be-implemented
     * toast. The developer-options row appears only if isDevModeOn was true when this list was
     * first built, because getInfoAdapter caches the result.
     */
    private fun buildInfoItems(): ArrayList<Triple<String, Int, Any>> {
        return ArrayList<Triple<String, Int, Any>>().apply {
            add(Triple(getString(R.string.username), 0, false))
            add( Triple(getString(R.string.build_version, INFO_VERSION), 0, false))
            if (AppPreferences.isDevModeOn)
                add(Triple(getString(R.string.developer_options), 0, true))
        }
    }

    private fun buildDevelopModeItems(): ArrayList<Triple<String, Int, Any>> {
        return ArrayList<Triple<String, Int, Any>>().apply {
            // autoChannelOn is stored as an Int and read as on when above 0; onValueChanged writes
            // 0 to turn it off.
            val autoChannelOn: Boolean = AppPreferences.autoChannelOn > 0
            add(Triple(getString(R.string.auto_channel_change), 1, autoChannelOn))
            add(Triple(getString(R.string.appearance), 0, true))
            add(Triple(getString(R.string.reload_guide_data), 0, false))
            add(Triple(getString(R.string.guide_test), 0, false))
            add(Triple(getString(R.string.show_player_info), 1, AppPreferences.isDevModeDataOn))
        }
    }

    private fun buildAppearanceItems(): ArrayList<Triple<String, Int, Any>> {
        val verticalPadding = AppPreferences.appVerticalPadding
        val horizontalPadding = AppPreferences.appHorizontalPadding
        // The combined padding row shows the shared value only when both sides match: vertical 8
        // and horizontal 8 gives 8, vertical 8 and horizontal 4 gives 0.
        val padding = if (verticalPadding == horizontalPadding) verticalPadding else 0
        val sideFlipOn = AppPreferences.isSideFlipOn
        return ArrayList<Triple<String, Int, Any>>().apply {
            add(Triple(getString(R.string.side_channel_flip), 1, sideFlipOn))
            add(Triple(getString(R.string.padding), 2, padding))
            add(Triple(getString(R.string.vertical_padding), 2, verticalPadding))
            add(Triple(getString(R.string.horizontal_padding), 2, horizontalPadding))
        }
    }

    private fun getInfoAdapter(): SettingsAdapter = mInfoAdapter ?: SettingsAdapter("infoAdapter", buildInfoItems(), this).also { mInfoAdapter = it }

    private fun isInfoAdapterShown(): Boolean {
        // Tells submenus apart by the tag passed to the SettingsAdapter constructor; the cast
        // holds because every adapter this class installs is a SettingsAdapter.
        return (findViewById<RecyclerView>(R.id.mSettingsRecyclerView).adapter as SettingsAdapter).let {
            it.tag == "infoAdapter"
        }
    }

    private fun getDevelopModeAdapter() = mDevelopModeAdapter ?: run {
       val adapter = SettingsAdapter("developModeAdapter", buildDevelopModeItems(), this)
        mDevelopModeAdapter = adapter
        adapter
    }

    private fun isDevelopModeAdapterShown(): Boolean {
        return (findViewById<RecyclerView>(R.id.mSettingsRecyclerView).adapter as SettingsAdapter).let {
            it.tag == "developModeAdapter"
        }
    }

    private fun isAppearanceAdapterShown(): Boolean {
        return (findViewById<RecyclerView>(R.id.mSettingsRecyclerView).adapter as SettingsAdapter).let {
            it.tag == "appearanceAdapter"
        }
    }

    private fun logout() {
        // clear auth state
        StreamingSdk.clearAuthState()
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes this activity and the rest of the task, so
        // back from the login screen cannot return to settings.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun updateLogOutButtonVisibility() {
        // Shows the button only when a user name is stored; it is never hidden here, onBackPressed
        // and showDeveloperOptions do that.
        if (!TextUtils.isEmpty(AppPreferences.userName)) {
            setVisible(findViewById(R.id.mSettingsLogOutBtn))
        }
    }

    private fun handleColorTheme() {
    }

    /**
     * Titles are compared with equals in branch order, and a title that matches nothing ends in
     * the else toast. Where value is used it must be the Int or Boolean the row was built with,
     * since the casts throw otherwise.
     */
    override fun onValueChanged(title: String?, value: Any?) {
        when (title) {
            getString(R.string.appearance) -> {
                findViewById<RecyclerView>(R.id.mSettingsRecyclerView).adapter = getAppearanceAdapter()
                findViewById<TextView>(R.id.mSettingsTitle).text = getString(R.string.appearance)
            }
            getString(R.string.color_them) -> handleColorTheme()
            getString(R.string.send_logs) -> {}
            getString(R.string.vertical_padding) -> {
                // A null value returns from the whole method without writing anything.
                value ?: return
                AppPreferences.appVerticalPadding = value as Int
                refreshSettings()
                // Announces the new padding to any receiver registered for this action.
                sendBroadcast(Intent().setAction("ACTION_UPDATE_FROM_SETTINGS"))
                // Index 1 is the combined padding row in buildAppearanceItems; after a one-sided
                // change it is set to show 0.
                getAppearanceAdapter().updateSettingValue(1, 0)
            }
            getString(R.string.horizontal_padding) -> {
                value ?: return
                AppPreferences.appHorizontalPadding = value as Int
                refreshSettings()
                sendBroadcast(Intent().setAction("ACTION_UPDATE_FROM_SETTINGS"))
                getAppearanceAdapter().updateSettingValue(1, 0)
            }
            getString(R.string.padding) -> {
                value ?: return
                // Sets both sides, so choosing 12 stores 12 for vertical and horizontal, and rows
                // 2 and 3 are then updated to show 12.
                AppPreferences.appVerticalPadding = value as Int
                AppPreferences.appHorizontalPadding = value
                refreshSettings()
                sendBroadcast(Intent().setAction("ACTION_UPDATE_FROM_SETTINGS"))
                // refresh adapter to update splitted paddings
                getAppearanceAdapter().updateSettingValue(2, value)
                getAppearanceAdapter().updateSettingValue(3, value)
            }
            getString(R.string.settingCaption) -> {
                // Both language rows open the same activity and differ only in the requestCode
                // extra, 1 here and 2 for the SAP row; this activity then finishes.
                startSelectLanguage(1)
            }
            getString(R.string.settingSAP) ->  {
                startSelectLanguage(2)
            }
            getString(R.string.parental_controls) -> callPinDialogFragment("ACTION_PARENTAL_CONTROLS")
            getString(R.string.about) -> {
                findViewById<RecyclerView>(R.id.mSettingsRecyclerView).adapter = getInfoAdapter()
                findViewById<TextView>(R.id.mSettingsTitle).text = getString(R.string.about)
                updateLogOutButtonVisibility()
            }
            getString(R.string.build_version, INFO_VERSION) -> {
                buildVersionClickCount++
                if (buildVersionClickCount > 5) {
                    buildVersionClickCount = 0
                }
            }
            getString(R.string.developer_options) -> showDeveloperOptions()
            getString(R.string.side_channel_flip) -> {
                // Flips the stored flag directly and ignores value; show_player_info works the
                // same way.
                AppPreferences.isSideFlipOn = !AppPreferences.isSideFlipOn
            }
            getString(R.string.guide_test) -> TestGuideDialog.newInstance().show(supportFragmentManager, TestGuideDialog.getTag())
            getString(R.string.reload_guide_data) -> {
                GuideSync.reloadGuideData()
                // Sends a finish broadcast, then opens MainActivity 2000 ms later on the main
                // thread.
                sendBroadcast(Intent().setAction("com.obsatec.ACTION_FINISH"))
                runOnMainThreadDelayed(Runnable { startActivity(Intent(this, MainActivity::class.java)) }, 2000)
            }
            getString(R.string.show_player_info) -> AppPreferences.isDevModeDataOn = !AppPreferences.isDevModeDataOn
            getString(R.string.auto_channel_change) -> {
                // Turning the option on only opens the number pad with 60; the preference changes
                // when ChannelSelectListener receives a number. Turning it off writes 0 at once.
                if (value is Boolean && value.isTrue()) {
                    NumberPadDialog.newInstance(ChannelSelectListener(), 60).show(supportFragmentManager, NumberPadDialog.logTag)
                } else {
                    AppPreferences.autoChannelOn = 0
                }
            }
            else -> {
                Toast.makeText(this, R.string.to_be_implemented, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showDeveloperOptions() {
        findViewById<RecyclerView>(R.id.mSettingsRecyclerView).adapter = getDevelopModeAdapter()
        findViewById<TextView>(R.id.mSettingsTitle).setText(getString(R.string.developer_options))
        setGone(findViewById(R.id.mSettingsLogOutBtn))
    }

    private fun callPinDialogFragment(action: String) {
        Log.d(TAG, "in callPinDialogFragment = $action")
        val fm = supportFragmentManager
        // Skips creating a second PIN dialog when one with this tag is already attached, for
        // example after a repeated click.
        if (fm.findFragmentByTag(PinDialogFragment.TAG) == null) {
            PinDialogFragment.create(action, this).show(fm, PinDialogFragment.TAG)
        }
    }

    override fun onPinChanged() {}

    /**
     * Only the parental-controls action is handled; the new activity gets requestCode 3 as a plain
     * extra and this one finishes.
     */
    override fun onPinVerified(action: String) {
        if (action == "ACTION_PARENTAL_CONTROLS") {
            val intent = Intent(this, ParentalControlsActivity::class.java).apply { putExtra("requestCode", 3) }
            startActivity(intent)
            finish()
        }
    }

   private fun startSelectLanguage(requestCode: Int) {
        val intent = Intent(this, SelectLanguageActivity::class.java).apply { putExtra("requestCode", requestCode) }
        startActivity(intent)
        finish()
    }

    /**
     * Cached like the info adapter and never cleared, so its rows keep the values from first build
     * plus any updateSettingValue changes.
     */
    private fun getAppearanceAdapter(): SettingsAdapter  = mAppearanceAdapter ?: run {
        val adapter = SettingsAdapter("appearanceAdapter", buildAppearanceItems(), this)
        mAppearanceAdapter = adapter
        adapter
    }

    /**
     * A null entry falls back to 60, the same figure given to the dialog in onValueChanged.
     */
    private class ChannelSelectListener : NumberPadDialog.NumberPadListener {
        override fun onNumberEntered(channel: Int?) {
            AppPreferences.autoChannelOn = channel ?: 60
        }
    }
}
