/*
 * Shows a dialog with the details of one guide program event and decides which actions to offer.
 * It fills in images, text, rating and timing relative to now, then picks buttons from whether the
 * program is past, airing or future, whether it has a recording, and a resource flag that can hide
 * the recording buttons. Clicks are passed to a GuideDialogListener, and the dialog usually
 * closes; cancelling a recording first goes through a child confirm dialog whose onConfirmed
 * callback does the delete. Views are looked up through findViewCached, whose map is cleared in
 * onDestroyView, and showLookbackButton can reveal the lookback action later, once the view
 * exists.
 */
package app.dvr

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.fragment.app.DialogFragment
import app.guide.DeviceInfo
import app.guide.setGone
import app.guide.setVisible
import app.text.StringUtils
import app.util.ScreenUtils
import app.util.ViewUtils
import com.bumptech.glide.Glide
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.tv.kuali.R
import java.util.concurrent.TimeUnit

/**
 * Holds the program being shown and the listener that receives every user action; create in the
 * companion simply calls this constructor.
 */
class ProgramGuideDialog(
    private var program: VmxProgramEvent,
    guideDialogListener: GuideDialogListener
) : BaseDialogFragment(), ConfirmDialogFragment.ConfirmListener {

    private var dismissed = true

    /**
     * Nullable so it can be released in onDestroy; every callback goes through ?. and does nothing
     * once it is null.
     */
    private var listener: GuideDialogListener? = guideDialogListener

    private var dvrDisabled = true

    fun clearViewCache() {
        views.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default theme for the no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.guide_bottom_dialog, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissed = false
    }

    override fun onPause() {
        super.onPause()
        // Closing on pause means the dialog does not stay open after the host is paused.
        closeDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindProgramDetails()
    }

    override fun onStart() {
        super.onStart()
        // Width is in dp and converted by DeviceInfo.dpToPx; the flagged device type gets 820
        // instead of 630, and the height always matches the full screen height.
        var width = 630
        if (DeviceInfo.isSkyworthDevice) {
            width = 820
        }
        dialog?.window?.setLayout(DeviceInfo.dpToPx(width), ScreenUtils.getScreenHeight())
        dialog?.window?.setBackgroundDrawableResource(R.drawable.dialog)
    }

    private fun bindProgramDetails() {
        // Read again on every bind; when true, the block near the end hides both recording buttons
        // whatever the earlier branches set.
        dvrDisabled = requireContext().resources.getBoolean(R.bool.dvr_disabled)

        val img_graphic = findViewCached(R.id.mDialogGraphicImage) as ImageView
        Glide.with(requireContext()).load(program.graphic).into(img_graphic)

        val img_icon = findViewCached(R.id.mDialogIconImage) as ImageView
        Glide.with(requireContext()).load(program.iconUrl).into(img_icon)

        val tv_title = findViewCached(R.id.mDialogTitleText) as TextView
        tv_title.text = program.title

        val tv_subtitle = findViewCached(R.id.mDialogEpisodeTitleText) as TextView
        tv_subtitle.text = program.episodeTitle

        // Uses the original start and end times, so a 60 to 90 minute slot reports 30 minutes even
        // if startTime or endTime differ.
        val durationInMins = TimeUnit.MILLISECONDS.toMinutes(program.originalEndTime - program.originalStartTime)

        val tv_additional_info = findViewCached(R.id.mDialogProgramInfoText) as TextView
        tv_additional_info.text = getString(R.string.guide_dialog_program_information, program.type, program.broadcastGenre, durationInMins, program.contentRatingJson)

        val tv_description = findViewCached(R.id.mDialogDescriptionText) as TextView
        tv_description.text = program.longDescription

        val rb_rating = findViewCached(R.id.mDialogRatingBar) as AppCompatRatingBar
        // A null qualityRating shows zero stars.
        rb_rating.rating = program.qualityRating?.let { StringUtils.parseFloat(it) } ?: 0f

        val btn_watch = findViewCached(R.id.mDialogWatchBtn) as AppCompatButton
        btn_watch.setOnClickListener { onWatchClicked(it) }

        // Cast to nullable types so a layout without these views leaves the timing text unset
        // instead of failing the cast.
        val tv_start_time = findViewCached(R.id.mDialogStartTimeText) as TextView?
        val tv_play_time = findViewCached(R.id.mDialogPlayTimeText) as TextView?

        if (program.endTime < System.currentTimeMillis()) {
            tv_start_time?.text = getString(R.string.guide_dialog_past_start_time, DeviceInfo.formatTimestamp(program.startTime))
            // Splits the time since the end into days, leftover hours and leftover minutes; for 26
            // h 5 min, that is 1 day, 26 - 24 = 2 hours, and 1565 - 1440 - 120 = 5 minutes.
            val numDays = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - program.endTime)
            val numHours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - program.endTime) - numDays * 24
            val numMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - program.endTime) - numDays * 24 * 60 - numHours * 60
            tv_play_time?.text = getString(R.string.guide_dialog_past_end_time, formatDuration(numDays, numHours, numMinutes))
        } else if (program.startTime <= System.currentTimeMillis() && System.currentTimeMillis() <= program.endTime) {
            tv_start_time?.text = getString(R.string.guide_dialog_present_start_time, DeviceInfo.formatTimestamp(program.startTime))
            // Days are not split here and 0 is passed, so an event running past 24 hours shows,
            // for example, 25 hours.
            val numHours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - program.startTime)
            val numMinutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - program.startTime) - numHours * 60
            tv_play_time?.text = getString(R.string.guide_dialog_present_end_time, formatDuration(0, numHours, numMinutes))
        } else {
            tv_start_time?.text = getString(R.string.guide_dialog_future_start_time, DeviceInfo.formatTimestamp(program.startTime))
            // Same split as the past branch, measured from now to the start time.
            val numDays = TimeUnit.MILLISECONDS.toDays(program.startTime - System.currentTimeMillis())
            val numHours = TimeUnit.MILLISECONDS.toHours(program.startTime - System.currentTimeMillis()) - numDays * 24
            val numMinutes = TimeUnit.MILLISECONDS.toMinutes(program.startTime - System.currentTimeMillis()) - numDays * 24 * 60 - numHours * 60
            tv_play_time?.text = getString(R.string.guide_dialog_future_end_time, formatDuration(numDays, numHours, numMinutes))
        }

        // Lookback is hidden for future programs and for programs with a recording; otherwise it
        // keeps its layout state until showLookbackButton runs.
        if (program.startTime > System.currentTimeMillis() || program.hasDvr) {
            val btn_lookback = findViewCached(R.id.mDialogLookbackBtn) as AppCompatButton
            btn_lookback.setGone()
        }

        if (program.hasDvr) {
            // A program with a recording reuses the record button's view: before it starts, the
            // button cancels the recording after confirmation; once it has started, the button
            // offers start over.
            val btn_start_over = findViewCached(R.id.mDialogRecordProgramBtn) as AppCompatButton
            btn_start_over.setVisible()

            if (program.startTime > System.currentTimeMillis()) {
                btn_start_over.text = getString(R.string.cancel_recording)
                ViewUtils.setBackgroundDrawable(btn_start_over, requireContext().getDrawable(R.drawable.round_delete_button))
                btn_start_over.setOnClickListener { onDeleteRecordingClicked(it) }
            } else {
                btn_start_over.text = getString(R.string.dvr_start_over)
                btn_start_over.setOnClickListener { onStartOverClicked(it) }
            }
        } else {
            // Without a recording, recording is offered only while the program has not ended;
            // programs that have already ended get no record button.
            if (program.endTime > System.currentTimeMillis()) {
                val btn_record = findViewCached(R.id.mDialogRecordProgramBtn) as AppCompatButton
                btn_record.setVisible()
                btn_record.text = getString(R.string.record_program)
                btn_record.setOnClickListener { onRecordClicked(it) }

                // The type is compared with a localized string resource, so the series button
                // appears only when program.type equals that resource text exactly.
                if (getString(R.string.series) == program.type) {
                    val btn_record_series = findViewCached(R.id.mDialogRecordSeriesBtn) as AppCompatButton
                    btn_record_series.setVisible()
                    btn_record_series.setOnClickListener { onRecordSeriesClicked(it) }

                }
            }
        }

        if (dvrDisabled) {
            // This id is also the start over and cancel recording button, so a disabled DVR hides
            // those too.
            val btn_record = findViewCached(R.id.mDialogRecordProgramBtn) as AppCompatButton
            btn_record.setGone()

            val btn_record_series = findViewCached(R.id.mDialogRecordSeriesBtn) as AppCompatButton
            btn_record_series.setGone()
        }

        // Gives the watch button the first focus.
        findViewCached(R.id.mDialogWatchBtn)?.requestFocus()
    }

    private fun onWatchClicked(view: View) {
        // Notifies the listener before closing, unlike the other actions, which close first.
        listener?.onWatchNow(program)
        closeDialog()
    }

    private fun onDeleteRecordingClicked(view: View) {
        // This action string must match the case in onConfirmed, or confirming does nothing.
        showConfirmDialog("DELETE_DVR")
    }

    private fun onStartOverClicked(view: View) {
        closeDialog()
        listener?.onStartOver()
    }

    private fun onRecordClicked(view: View) {
        closeDialog()
        listener?.onRecordProgram(program)
    }

    private fun onRecordSeriesClicked(view: View) {
        closeDialog()
        listener?.onRecordSeries(program)
    }

    /**
     * Zero parts are left out, so 0 days, 0 hours and 0 minutes gives an empty string; the units
     * are always plural, as in "1 days 2 hours ".
     */
    private fun formatDuration(numDays : Long, numHours : Long, numMinutes : Long) : String {
        var num = ""
        if (numDays  != 0L) num += "${numDays} days "
        if (numHours != 0L) num += "$numHours hours "
        if (numMinutes != 0L) num += "$numMinutes minutes"
        return num
    }

    private fun showConfirmDialog(action: String) {
        // An existing confirm dialog found by tag is left in place, so repeated clicks do not
        // stack a second one.
        var dialog = childFragmentManager.findFragmentByTag(ConfirmDialogFragment.TAG) as ConfirmDialogFragment?
        if (dialog == null) {
            dialog = ConfirmDialogFragment.create(action, this)
            dialog.showIn(childFragmentManager)
        }
    }

    private val views = mutableMapOf<Int, View>()
    /**
     * Only found views are cached; a lookup that returns null is tried again on the next call. It
     * reads this.view, so it returns null before onCreateView or after the view is destroyed.
     */
    fun findViewCached(id: Int): View? {
        var view = views[id]
        if (view == null) {
            view = this.view?.findViewById(id)
            if (view != null) views[id] = view
        }
        return view
    }

    override fun onConfirmed(action: String) {
        // Any action other than "DELETE_DVR" is ignored, and the dialog stays open.
        when (action) {
            "DELETE_DVR" -> {
                closeDialog()
                listener?.onDeleteRecording(program)
            }
        }
    }

    override fun onCancelled(action: String) {
    }

    fun closeDialog() {
        // dismissed is set here and reset to false in onDismiss, which runs as a result of
        // dismiss.
        dismissed = true
        dismiss()
    }

    /**
     * Callbacks for each action the dialog offers; onStartOver carries no program, so the receiver
     * must already know which program is meant.
     */
    interface GuideDialogListener {
        fun onRecordProgram(program: VmxProgramEvent)
        fun onWatchNow(program: VmxProgramEvent)
        fun onRecordSeries(program: VmxProgramEvent)
        fun onStartOver()
        fun onDeleteRecording(program: VmxProgramEvent)
        fun onPlayLookback(programDetails: ProgramDetails)
    }

    fun showLookbackButton(programDetails: ProgramDetails) {
        // Without a stream URL, the button is left as it is, which after bindProgramDetails may
        // mean hidden.
        if (programDetails.streamUrl != null) {
            val btn_lookback = findViewCached(R.id.mDialogLookbackBtn) as AppCompatButton
            btn_lookback.setVisible()
            btn_lookback.setOnClickListener { view -> onLookbackClicked(programDetails, view) }
        }
    }

    private fun onLookbackClicked(programDetails: ProgramDetails, view: View) {
        closeDialog()
        listener?.onPlayLookback(programDetails)
    }

    companion object {
        /**
         * The simple class name, usable as a fragment tag when showing this dialog.
         */
        val tag = ProgramGuideDialog::class.simpleName

        fun create(
            program: VmxProgramEvent,
            guideDialogListener: GuideDialogListener
        ): ProgramGuideDialog {
            return ProgramGuideDialog(program, guideDialogListener)
        }
    }
}
