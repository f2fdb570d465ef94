/*
 * Offers actions for a single DVR episode or a whole recording item: resume from saved progress,
 * start from zero, or delete. Each secondary constructor sets one of episode or item, and every
 * handler checks both in turn, so whichever is set decides which program or delete request reaches
 * the listener. Delete goes through a ConfirmDialogFragment shown in the child fragment manager,
 * whose action string comes back through onConfirmed or onCancelled. A SCHEDULED recording hides
 * resume and start, relabels delete as cancel recording, and gets a shorter window.
 */
package app.dvr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import app.guide.setGone
import com.obsatec.streaming.model.DvrEpisode
import com.obsatec.streaming.model.DvrItem
import com.obsatec.streaming.model.DvrProgram
import com.obsatec.streaming.model.RecordingState
import com.obsatec.tv.kuali.R

class RecordingOptionsDialog(listener: RecordingOptionsListener) : BaseDialogFragment(),
    ConfirmDialogFragment.ConfirmListener {

    /**
     * The primary constructor leaves both episode and item null; resume and start then only
     * dismiss, and delete shows nothing.
     */
    private var episode: DvrEpisode? = null

    private var item: DvrItem? = null
    /**
     * Set to null in onDestroy together with item and episode.
     */
    private var listener: RecordingOptionsListener? = listener

    constructor(dvrEpisode: DvrEpisode, listener: RecordingOptionsListener) : this(listener) {
        this.episode = dvrEpisode
    }

    constructor(dvrItem: DvrItem, listener: RecordingOptionsListener) : this(listener) {
        item = dvrItem
    }

    interface RecordingOptionsListener {
        fun onResumeSelected(content: DvrProgram, position: Long?)
        fun onEpisodeDeleteRequested(dvrEpisode: DvrEpisode)
        fun onDvrDeleteRequested(dvrItem: DvrItem)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dvr_dialog, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        item = null
        episode = null
        listener = null
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Closes whenever the host pauses, so the dialog is never left open across a pause.
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        // Scheduled recordings only show the cancel button
        if (item?.scheduled == RecordingState.SCHEDULED ||
            episode?.scheduled == RecordingState.SCHEDULED
        ) {
            // setLayout takes pixels; 200 high fits the one remaining button, while 450 fits all
            // three.
            dialog?.window?.setLayout(450, 200)
        } else {
            dialog?.window?.setLayout(450, 450)
        }

        dialog?.window?.setBackgroundDrawableResource(R.drawable.dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The item and episode checks are separate but apply the same changes.
        if (item?.scheduled == RecordingState.SCHEDULED) {
            view.findViewById<AppCompatButton>(R.id.resumeButton).setGone()
            view.findViewById<AppCompatButton>(R.id.startButton).setGone()
            view.findViewById<AppCompatButton>(R.id.deleteButton).text = getString(R.string.cancel_recording)
        }

        if (episode?.scheduled == RecordingState.SCHEDULED) {
            view.findViewById<AppCompatButton>(R.id.resumeButton).setGone()
            view.findViewById<AppCompatButton>(R.id.startButton).setGone()
            view.findViewById<AppCompatButton>(R.id.deleteButton).text = getString(R.string.cancel_recording)
        }

        view.findViewById<AppCompatButton>(R.id.resumeButton).setOnClickListener { onResumeClicked(it) }
        view.findViewById<AppCompatButton>(R.id.startButton).setOnClickListener { onStartClicked(it) }
        view.findViewById<AppCompatButton>(R.id.deleteButton).setOnClickListener { onDeleteClicked(it) }
    }

    private fun onResumeClicked(view: View) {
        episode?.let {
            // Requires a non-null dvrProgram; its saved progress, which may be null, is passed as
            // the resume position.
            val program = it.dvrProgram!!
            listener?.onResumeSelected(program,program.progress)

        }
        item?.let {
            // A recording item resumes its first episode, so episodes must be non-null and
            // non-empty, and that episode must have a program.
            val program = it.episodes!![0].dvrProgram!!
            listener?.onResumeSelected(program,program.progress)
        }
        dismiss()
    }

    private fun onStartClicked(view: View) {
        episode?.let {
            val program = it.dvrProgram!!
            // Position 0 restarts playback from the beginning, unlike resume.
            listener?.onResumeSelected(program,0)
        }
        item?.let {
            val program = it.episodes!![0].dvrProgram!!
            listener?.onResumeSelected(program,0)

        }
        dismiss()
    }

    private fun onDeleteClicked(view: View) {

        // Reuses a confirm dialog already shown under its tag, so repeated delete clicks do not
        // stack copies.
        var confirmDialog =
            childFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment?
        if (confirmDialog == null) {
            if (episode != null) {
                confirmDialog = ConfirmDialogFragment.create("DELETE_EPISODE", this)
            }
            // Checked after episode, so the item's action wins if both were set.
            if (item != null) {
                confirmDialog = ConfirmDialogFragment.create("DELETE_DVR", this)
            }
        }
        confirmDialog?.showIn(childFragmentManager)
    }

    override fun onCancelled(action: String) {
        // For a scheduled recording, cancelling the confirmation closes this dialog too; otherwise
        // it stays open for another choice.
        if (item?.scheduled == RecordingState.SCHEDULED) dismiss()
        if (episode?.scheduled == RecordingState.SCHEDULED) dismiss()
    }

    override fun onConfirmed(action: String) {
        // The action strings must match those passed to ConfirmDialogFragment.create in
        // onDeleteClicked; any other action only dismisses.
        when (action) {
            "DELETE_EPISODE" -> {
                episode?.let { listener?.onEpisodeDeleteRequested(it) }
            }

            "DELETE_DVR" -> {
                item?.let { listener?.onDvrDeleteRequested(it) }
            }
        }
        dismiss()

    }



    companion object {
        /**
         * simpleName gives the class name without its package.
         */
        private val LOG_TAG = RecordingOptionsDialog::class.java.simpleName
        /**
         * @return the tag used for this dialog, [LOG_TAG]
         */
        fun getLogTag(): String = LOG_TAG
        /**
         * Creates the [RecordingOptionsDialog] for a single episode.
         */
        fun newInstanceForEpisode(dvrEpisode: DvrEpisode, listener: RecordingOptionsListener) =
            RecordingOptionsDialog(dvrEpisode, listener)
        /**
         * Creates the [RecordingOptionsDialog] for a recording.
         */
        fun newInstanceForDvr(dvrItem: DvrItem, listener: RecordingOptionsListener) =
            RecordingOptionsDialog(dvrItem, listener)
    }

}
