/*
 * Lets the user switch captions or secondary audio (SAP) on and off and choose the language for
 * that mode, with all state read from and written to StreamingSdk. onCreate reads the mode from
 * the "requestCode" extra and sets the title, the switch state and an adapter preloaded with the
 * current language. It then observes LanguagesViewModel. Each list it emits is filtered to the
 * languages that support the mode before it reaches the adapter. Switch clicks and language picks
 * are routed by the same mode value, and each pick sets RESULT_OK.
 */
package com.obsatec.tv.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.LanguageAdapter
import base.BaseStreamingActivity
import com.obsatec.streaming.model.Language
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.kuali.R
import app.guide.isTrue
import app.guide.setGone
import app.guide.setVisible
import app.viewmodel.LanguagesViewModel
import java.util.Locale

/**
 * Used for Caption and SAP menu selections only.
 *
 * Receives request code 1 (captions) or 2 (SAP).
 */
class SelectLanguageActivity : BaseStreamingActivity(), LanguageAdapter.OnLanguageSelectedListener {

    companion object {
        private val TAG = SelectLanguageActivity::class.simpleName
    }

    private lateinit var languagesAdapter: LanguageAdapter
    /**
     * Stays 0 until onCreate reads the extra; any value other than 1 or 2 makes onCreate close the
     * screen.
     */
    private var requestCode: Int = 0

    private fun setCaptionEnabled(enable: Boolean) {
        StreamingSdk.setCaptionsEnabled(enable)
    }

    private fun setAudioEnabled(enable: Boolean) {
        if (!enable) {
            // When turning off, a selected language that differs from the device language
            // is replaced by the device language.
            val currentSetting = StreamingSdk.getAudioLanguage()
            val deviceLanguage = Locale.getDefault().language
            // Example: with device language "en" and current setting "es", audio is reset to "en"
            // and the adapter highlight moves to "en"; with "EN" or a blank setting, nothing
            // changes.
            if (!currentSetting.isNullOrBlank() &&
                !deviceLanguage.equals(currentSetting, ignoreCase = true)
            ) {
                StreamingSdk.setAudioLanguage(deviceLanguage)
                languagesAdapter.setPreferredShortName(deviceLanguage)
            }
        }
        // The enabled flag is written in both directions; the language reset above happens only
        // when disabling.
        StreamingSdk.setSapEnabled(enable)
    }

    private fun onLanguagesReceived(languages: ArrayList<Language>) {
        Log.d(TAG, "Received languages $languages")
        val relevantLanguages = ArrayList<Language>()
        // The else branch handles mode 2, since onCreate registers the observer only for modes 1
        // and 2.
        when (requestCode) {
            1 -> for (language in languages) {
                if (isTrue(language.cc)) {
                    relevantLanguages.add(language)
                }
            }

            else -> for (language in languages) {
                if (isTrue(language.sap)) {
                    relevantLanguages.add(language)
                }
            }
        }

        // Replaces the adapter contents with the filtered list; if no language matches, the menu
        // is empty.
        languagesAdapter.setLanguages(relevantLanguages)
    }

    private fun onToggleClick(view: View?) {
        findViewById<SwitchCompat>(R.id.toggleSwitch).toggle()
        // Only the SDK setting for the current mode changes; an unknown mode would still flip the
        // switch and the visibility.
        when (requestCode) {
            1 -> setCaptionEnabled(
                findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked
            )

            2 -> setAudioEnabled(
                findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked
            )
        }
        // The list stays visible only while the feature is on, matching the state shown at
        // startup.
        updateContentVisibility(findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked)
    }

    private fun updateContentVisibility(visible: Boolean) {
        if (visible) {
            setVisible(findViewById<RecyclerView>(R.id.contentRecycler))
        } else {
            setGone(findViewById<RecyclerView>(R.id.contentRecycler))
        }
    }

    // region listeners
    override fun onLanguageSelected(language: Language) {
        // short_name is trimmed before it goes to the SDK; a null short_name is passed as null.
        when (requestCode) {
            1 -> StreamingSdk
                .setSubtitleLanguage(language.short_name?.trim())

            2 -> StreamingSdk
                .setAudioLanguage(language.short_name?.trim())
        }
        // Sets the result on every pick but leaves the screen open, so the caller receives it only
        // when this screen finishes.
        setResult(RESULT_OK)
    }
    // endregion

    override fun onBackPressed() {
        val settingsIntent = Intent(this, SettingsActivity::class.java)
        startActivity(settingsIntent)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_language)

        // A missing extra gives 0, which goes to the else branch below.
        this.requestCode = intent.getIntExtra("requestCode", 0)

        when (requestCode) {
            1 -> {
                findViewById<TextView>(R.id.titleText).text = getString(R.string.settingCaption)
                findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked = StreamingSdk.isCaptionsEnabled
                // The adapter gets the current subtitle language so that the saved choice can be
                // marked, and this activity as both context and selection listener.
                languagesAdapter =
                    LanguageAdapter(ArrayList(), StreamingSdk.getSubtitleLanguage(), this, this)
            }

            2 -> {
                findViewById<TextView>(R.id.titleText).text = getString(R.string.settingSAP)
                val isSapEnabled = StreamingSdk.isSapEnabled()
                findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked = isSapEnabled
                languagesAdapter = LanguageAdapter(ArrayList(), StreamingSdk.getAudioLanguage(), this, this)
            }

            else -> {
                Log.e(TAG, "Unknown request code. Returning.")
                finish()
                // Returning here stops the rest of setup, which would otherwise read the adapter
                // before it is initialized and throw.
                return
            }
        }

        val contentOn = findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked
        updateContentVisibility(contentOn)

        val linearLayoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.contentRecycler).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.contentRecycler).adapter = languagesAdapter

        // NewInstanceFactory builds the view model with its no-argument constructor, and the model
        // is scoped to this activity.
        val languagesViewModel =
            ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())
                .get(LanguagesViewModel::class.java)
        // Observing with this activity as owner ties the callback to the activity lifecycle, so
        // each emitted list is filtered again for the current mode.
        languagesViewModel.languages.observe(this) { languages: ArrayList<Language> ->
            onLanguagesReceived(languages)
        }

        findViewById<View>(R.id.toggleRow)
            .setOnClickListener { view: View? -> onToggleClick(view) }
    }
}
