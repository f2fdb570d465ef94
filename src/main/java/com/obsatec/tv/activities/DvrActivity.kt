/*
 * Runs the DVR screen: a categories fragment lists recordings, an episodes fragment is layered
 * over it for one item, and a side panel shows details and storage use for whatever the fragments
 * select. The fragments call the public bind, show and update methods on this activity, while the
 * options dialog calls back through RecordingOptionsListener to resume playback or delete content.
 * Fragments are found again by the tags "FRAGMENT_TAG_CATEGORIES" and "FRAGMENT_TAG_EPISODES", so
 * those tags must match in every method. Back closes the episodes layer when it is visible and
 * otherwise finishes the activity.
 */
package com.obsatec.tv.activities

import android.os.Bundle
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.dvr.DvrCategoriesFragment
import app.dvr.DvrEpisodesFragment
import app.dvr.RecordingOptionsDialog
import app.dvr.RecordingOptionsDialog.RecordingOptionsListener
import app.guide.getStringOrEmpty
import app.guide.setGone
import app.guide.setVisible
import com.bumptech.glide.Glide
import com.obsatec.streaming.model.DvrEpisode
import com.obsatec.streaming.model.DvrItem
import com.obsatec.streaming.model.DvrProgram
import com.obsatec.tv.kuali.R
import java.util.concurrent.TimeUnit

class DvrActivity : BaseActivity(), RecordingOptionsListener {
    private val mLoading: View get() = findViewById(R.id.mLoading)
    private val mNoDataTV: View get() = findViewById(R.id.mNoDataTV)
    private val containerIconsDvr: ViewGroup get() = findViewById(R.id.containerIconsDvr)
    private val ivAssetImage: ImageView get() = findViewById(R.id.ivAssetImage)
    private val tvAssetTitle: TextView get() = findViewById(R.id.tvAssetTitle)
    private val tvAssetDescription: TextView get() = findViewById(R.id.tvAssetDescription)
    private val tvAssetDetails: TextView get() = findViewById(R.id.tvAssetDetails)
    private val ratingBar: RatingBar get() = findViewById(R.id.ratingBar)
    private val mDvrStorage: View get() = findViewById(R.id.mDvrStorage)
    private val mDvrStorageUsed: TextView get() = findViewById(R.id.mDvrStorageUsed)
    private val mDvrStorageProgress: ProgressBar get() = findViewById(R.id.mDvrStorageProgress)

    private fun popEpisodesFragment() {
        // Removing the episodes fragment and showing the hidden categories fragment happen in one
        // transaction, so the list never appears empty between the two steps.
        supportFragmentManager.beginTransaction().apply {
            supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_EPISODES")?.also { fragment ->
                remove(fragment)
            }
            supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_CATEGORIES")?.also { fragment ->
                show(fragment)
            }
        }.commit()
    }

    private fun isFragmentVisible(activity: AppCompatActivity?, tag: String): Boolean {
        if (activity == null) return false
        // Only a fragment that is added, shown and attached counts, so a hidden or missing
        // fragment gives false.
        return activity.supportFragmentManager.findFragmentByTag(tag)?.isVisible == true
    }

    private fun showCategoriesFragment() {
        supportFragmentManager.beginTransaction().run {

            // An existing categories fragment is reused; only a newly created one adds a back
            // stack entry, and replace still runs in both cases.
            val fragment = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_CATEGORIES")
                ?: DvrCategoriesFragment().also {
                    addToBackStack("FRAGMENT_TAG_CATEGORIES")
                }
            replace(R.id.mDataContainer, fragment, "FRAGMENT_TAG_CATEGORIES")

            commit()
        }
    }

    fun showLoading(loading: Boolean) {
        // The loading view is hidden whatever the argument; a true argument also clears the icon
        // row and image and shows the no-data view.
        mLoading.setGone()
        if (loading) {
            containerIconsDvr.removeAllViews()
            ivAssetImage.setImageResource(0)
            mNoDataTV.setVisible()
        }
    }

    fun bindDvrItem(dvrItem: DvrItem) {
        tvAssetTitle.text = dvrItem.programTitle
        tvAssetDescription.text = dvrItem.programDescription
        ratingBar.rating = dvrItem.programRating

        // Duration is in milliseconds and truncated to whole minutes, e.g. 5,400,000 becomes " |
        // 90 mins"; a null duration becomes an empty string.
        var duration = dvrItem.programDuration?.let {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(it.toLong())
            " | $minutes mins"
        }

        // toString() on a null value yields the text "null", which is mapped to an empty string so
        // it never shows on screen.
        var programType = dvrItem.programType.toString()
        if (programType == "null") programType = ""

        var programGenre = dvrItem.programGenre.toString()
        if (programGenre == "null") programGenre = ""
        else programGenre = " | $programGenre"

        val programRating = ""
        duration = duration ?: ""

        // The rating text is read from index 0, key "rating", of the content rating JSON and fills
        // the last format argument.
        val rating: String = getStringOrEmpty(dvrItem.contentRatingJson, 0, "rating")

        tvAssetDetails.text = getString(
            R.string.menu_program_info_stb,
            programType,
            duration,
            programGenre,
            programRating,
            rating
        )

        Glide.with(this)
            .load(dvrItem.programUrl)
            .centerCrop()
            .into(ivAssetImage)
    }

    fun updateStorage(storage: HashMap<String, Long>) {
        // Used space is shown as a whole percentage of total, e.g. 30 of 120 gives 25; a missing
        // or zero total gives 0, avoiding division by zero.
        val total = storage["total"] ?: 0L
        var progress = 0
        if (total != 0L) {
            val used = storage["used"] ?: 0L
            progress = ((used * 100L) / total).toInt()
        }
        // Usage above the total is clamped to 100 so the text and progress bar never pass full.
        progress = if (progress <= 100) progress else 100

        mDvrStorageUsed.text = getString(R.string.dvr_percent_used, progress)
        mDvrStorageProgress.progress = progress

        mDvrStorageProgress.setVisible()
        mDvrStorageUsed.setVisible()
        mDvrStorage.setVisible()
    }

    fun bindEpisode(episode: DvrEpisode) {
        // The episode title falls back to the program title; when both are null the previous title
        // stays on screen.
        val title = episode.episodeTitle ?: episode.dvrProgram?.title
        if (title != null) tvAssetTitle.text = title

        episode.episodeLongDescription?.let { tvAssetDescription.text = it }

        ratingBar.rating = episode.episodeRating.toFloat()

        val duration = episode.episodeDuration?.let {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(it.toLong())
            " | $minutes mins"
        } ?: ""

        val program = episode.dvrProgram
        var programType = program?.type.toString()
        if (programType == "null") programType = ""

        // Genres are joined with commas behind a separator, e.g. ["News", "Sports"] gives " |
        // News, Sports".
        val programGenre = program?.broadcastGenre?.let {
            " | " + TextUtils.join(", ", it)
        } ?: ""

        val programRating = ""
        val oldRating = ""

        tvAssetDetails.text = getString(
            R.string.menu_program_info_stb,
            programType,
            duration,
            programGenre,
            programRating,
            oldRating
        )

        // The image is only replaced when the episode has a URL, otherwise the previous image
        // stays.
        episode.episodeImageUrl?.let {
            Glide.with(this).load(it).centerCrop().into(ivAssetImage)
        }
    }

    fun showEpisodes(dvrItem: DvrItem) {
        // Categories are hidden rather than removed so popEpisodesFragment can show them again;
        // the episodes fragment is added on top without a back stack entry, so onBackPressed
        // handles its removal.
        supportFragmentManager.beginTransaction().apply {
            supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_CATEGORIES")?.also { fragment ->
                hide(fragment)
            }

            val fragment = DvrEpisodesFragment()
            fragment.setProgram(dvrItem)
            add(R.id.mDataContainer, fragment, "FRAGMENT_TAG_EPISODES")

            commit()
        }
    }

    fun showEpisodeOptions(episode: DvrEpisode) {
        // An already shown options dialog is reused by its tag instead of creating a second one.
        val dialog = (supportFragmentManager.findFragmentByTag(RecordingOptionsDialog.getLogTag())
            ?: RecordingOptionsDialog.newInstanceForEpisode(episode, this)) as RecordingOptionsDialog
        dialog.show(supportFragmentManager, RecordingOptionsDialog.getLogTag())
    }

    fun showItemOptions(dvrItem: DvrItem) {
        val dialog = (supportFragmentManager.findFragmentByTag(RecordingOptionsDialog.getLogTag())
            ?: RecordingOptionsDialog.newInstanceForDvr(dvrItem, this)) as RecordingOptionsDialog
        dialog.show(supportFragmentManager, RecordingOptionsDialog.getLogTag())
    }

    override fun onResumeSelected(program: DvrProgram, progress: Long?) {
        val intent = Intent(this, MainActivity::class.java)
        // Playback starts in MainActivity from a bundle under "EXTRA_START_DVR"; a null progress
        // is sent as 0.
        intent.putExtra("EXTRA_START_DVR", Bundle().apply {
            putString("DVR_PROGRAM", program.toDvrString())
            putLong("DVR_PROGRESS", progress ?: 0L)
        })
        startActivity(intent)
    }

    override fun onEpisodeDeleteRequested(episode: DvrEpisode) {
        // Each delete request is forwarded only to a fragment that currently exists under its tag;
        // if none exists the request is dropped.
        supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_EPISODES")?.let { fragment ->
            (fragment as DvrEpisodesFragment).removeEpisode(episode)
        }
    }

    override fun onDvrDeleteRequested(dvrItem: DvrItem) {
        supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_CATEGORIES")?.let { fragment ->
            (fragment as DvrCategoriesFragment).deleteFirstEpisode(dvrItem)
        }
    }

    override fun onBackPressed() {
        if (isFragmentVisible(this, "FRAGMENT_TAG_EPISODES")) {
            popEpisodesFragment()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dvr)
        // The screen is kept on for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        showCategoriesFragment()
    }

    companion object
}
