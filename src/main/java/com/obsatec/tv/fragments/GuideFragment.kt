/*
 * Runs a TV program guide screen: a vertical list of channel rows, each holding a horizontal list
 * of program cells, under a timeline and a current-time bar. Channel data arrives through
 * onChannelsLoaded, which builds the adapters, and day data arrives through onDaysUpdated, which
 * feeds programs into the channel adapter. Every vertical move, from D-pad keys on cells or on the
 * time bar, goes through scheduleSelection and applyChannelSelection. These keep one selected time
 * and one selected row, find the program at that time in the target row and focus it. Clicking a
 * cell opens a details dialog whose record, watch, start-over and lookback actions call back into
 * this fragment. Views are looked up through a per-id cache that is emptied when the view is
 * destroyed.
 */
package com.obsatec.tv.fragments

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.GuideChannelAdapter
import app.adapters.GuideDateAdapter
import app.adapters.GuideProgramAdapter
import app.adapters.GuideTimeAdapter
import app.dvr.ProgramGuideDialog
import app.guide.adapters.GuideRowAdapter
import app.guide.adapters.TimeSlotAdapter
import app.guide.DeviceInfo
import app.guide.runOnMainThread
import app.guide.runOnMainThreadDelayed
import app.guide.setGone
import app.guide.setTextWithFade
import app.guide.setVisible
import app.guide.toPxFloat
import app.guide.toPxInt
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.converter.GuideDay
import com.obsatec.streaming.player.StreamingSdk
import com.obsatec.tv.activities.MainActivity
import com.obsatec.tv.kuali.R
import java.util.Calendar
import base.BaseFragment

/**
 * Receives callbacks from the row, time slot and program adapters and from the program dialog; all
 * of them end up in the selection, detail display or recording helpers below.
 */
class GuideFragment : BaseFragment(),
    GuideRowAdapter.OnProgramClickListener,
    TimeSlotAdapter.OnTimeSlotListener,
    GuideProgramAdapter.GuideKeyListener, ProgramGuideDialog.GuideDialogListener {

    /**
     * Row last targeted by applyChannelSelection. It is stored before focusing is tried, so it
     * changes even when focusing fails; moveSelection steps from it.
     */
    private var selectedChannelIndex: Int = 0
    /**
     * Zero until onChannelsLoaded runs, so before then every selection index is out of range and
     * focus returns to the time bar.
     */
    private var channelCount: Int = 0

    companion object {
        private val TAG = GuideFragment::class.simpleName

    }


    /**
     * View id to view, filled by findCachedView and emptied in onDestroyView so views of a
     * destroyed layout are not handed out.
     */
    val viewCache = mutableMapOf<Int, View>()


    /**
     * Time of the last selection attempt that passed the debounce check.
     */
    private var lastScrollTimeMs = 0L
    /**
     * Time kept while moving between rows, set by onTimeSelected and onScrolledTo; 0 means nothing
     * selected yet, and callers then fall back to now or to the cell's time.
     */
    private var selectedTimeMs = 0L

    /**
     * Cell last clicked; onDvrStateChanged toggles its recording marker.
     */
    private var selectedProgramHolder: GuideProgramAdapter.ProgramCellHolder? = null
    private var programDialog: ProgramGuideDialog? = null

    private val debounceMs = 200L

    /**
     * Posts the selection to the main thread as a first attempt (retryOnce true), which makes it
     * subject to the debounce and allows one retry.
     */
    private fun scheduleSelection(
        time: Long,
        index: Int,
        smooth: Boolean,
        direction: Int
    ) {
        runOnMainThread {
            applyChannelSelection(
                time = time,
                index = index,
                smooth = smooth,
                direction = direction,
                retryOnce = true
            )
        }
    }

    /**
     * Selects row index at the given time: it drops input while scrolling, sends out-of-range rows
     * to the time bar, debounces, scrolls the row into view, then focuses the program covering the
     * time. The scroll sync is locked for the duration.
     */
    private fun applyChannelSelection(
        time: Long,
        index: Int,
        smooth: Boolean,
        direction: Int,
        retryOnce: Boolean
    ) {
        // Guard: ignore input while the guide is scrolling
        if (scrollSync?.isScrolling == true) return

        // Out of range: move focus back to the current time bar
        if (index !in 0..<channelCount) {
            // For example, moving up from row 0 gives -1 and moving down from the last row gives
            // channelCount; both hand focus back to the time bar.
            findCachedView(R.id.ll_current_time)?.requestFocus()
            return
        }

        // Debounce rapid input
        val now = System.currentTimeMillis()
        // Only first attempts are debounced. The retry comes 100 ms later, inside the 200 ms
        // window: a first attempt at 1000 followed by a retry at 1100 gives a gap of 100, which
        // would be dropped if checked.
        if (retryOnce && now - lastScrollTimeMs < debounceMs) return
        // Retries also refresh the timestamp, so input within 200 ms of a retry is ignored.
        lastScrollTimeMs = now

        // Lock sync engine
        scrollSync?.setLocked(true)

        // Set before focusing succeeds, so a later moveSelection counts from this row even if no
        // cell got focus.
        selectedChannelIndex = index

        val recycler = view?.findViewById<RecyclerView>(R.id.recycler_guide_channels)
        val adapter = recycler?.adapter as GuideChannelAdapter?

        // Scroll to channel
        val viewHolder = recycler?.findViewHolderForAdapterPosition(index)

        // A missing holder means the row is not laid out, and the row counts as not visible.
        // Otherwise its top and bottom, and the -200 and 1000 bounds, all go through toPxInt
        // before being compared.
        val view = viewHolder?.itemView
        val top = view?.top?.toPxInt()
        val bottom = view?.bottom?.toPxInt()
        val visible = top != null && top >= (-200).toPxInt() && bottom != null && bottom <= (1000).toPxInt()
        if (smooth) {
            if (!visible) {
                // Signed by direction: -1 scrolls up, 1 down, and 0 (a non-vertical key) gives
                // zero distance.
                val distance = (92f).toPxFloat * direction
                recycler?.smoothScrollBy(distance, distance, DecelerateInterpolator(), 100)
            }
        } else {
            // Non-smooth callers (time bar keys, onTimeSelected) jump straight to the row whether
            // or not it is visible.
            recycler?.scrollToPosition(index)
        }

        // Find the event at the selected time
        val rowAdapter = adapter?.getRowAdapter(index)

        // The lookup uses one second past the selected time; a selection at 20:00:00.000 queries
        // 20:00:01.000.
        val eventIndex = rowAdapter?.findEventIndex(time + 1000)

        // Focus the event, retrying once if its row is not laid out yet

        if (eventIndex != null)
            // Skipped when the row has no adapter or no matching event; the row index is still
            // stored.
            focusItemOrRetry(
                time,
                viewHolder,
                eventIndex,
                index,
                direction,
                retryOnce
            )

        // Unlock sync engine
        scrollSync?.setLocked(false)
    }

    /**
     * Opens the date list as a 280-wide bottom sheet aligned to the end edge. It does nothing
     * while another dialog is showing.
     */
    private fun showDateDialog(v: View) {

        if (isDialogShowing()) return

        val contentView = layoutInflater.inflate(R.layout.guide_date_dialog, null)
        val list =
            contentView.findViewById<RecyclerView>(R.id.recycler_guide_dates).apply {
                layoutManager = LinearLayoutManager(this@GuideFragment.context)
                adapter = GuideDateAdapter(v.context, this@GuideFragment)
            }

        list.scrollToPosition(2)

        showBottomSheet(
            contentView = contentView,
            themeRes = R.style.BottomSheetDialog,
            widthPx = 280,
            gravity = Gravity.END
        )
        // Focus goes to the sheet content so D-pad input lands in the date list.
        contentView.requestFocus()
    }

    /**
     * Focuses the event cell inside the channel row's nested list. If the cell is not laid out yet
     * on a first attempt, it posts one more smooth selection 100 ms later with retryOnce false, so
     * there is never a second retry.
     */
    private fun focusItemOrRetry(
        time: Long,
        viewHolder: RecyclerView.ViewHolder?,
        eventIndex: Int,
        channelIndex: Int,
        direction: Int,
        retryOnce: Boolean
    ) {

        // A null row holder yields a null child list and a null event holder, which leads to the
        // retry path.
        val childRecycler = (viewHolder as GuideChannelAdapter.RowViewHolder?)?.childRecycler
        val eventHolder =
            childRecycler?.findViewHolderForAdapterPosition(eventIndex)

        // Retry ONCE if not ready
        if (eventHolder == null && retryOnce) {
            runOnMainThreadDelayed(
                block = {
                    applyChannelSelection(
                        time = time,
                        index = channelIndex,
                        smooth = true,
                        direction = direction,
                        retryOnce = false
                    )
                },
                delayMillis = 100
            )
        }
        // Safe focus attempt
        eventHolder?.itemView?.requestFocus()
    }

    /**
     * Fills the header with the program's time range, title and long description, each faded in
     * over 150 ms. The non-null casts throw if any of these views is missing.
     */
    private fun showSelectedProgram(program: VmxProgramEvent) {
        val time =
            "${DeviceInfo.formatTimestamp(program.startTime)} - ${DeviceInfo.formatTimestamp(program.endTime)}"
        (findCachedView(R.id.program_start_end) as TextView)
            .setTextWithFade(time, 150L)
        (findCachedView(R.id.selected_program_title) as TextView)
            .setTextWithFade(program.title, 150L)
        (findCachedView(R.id.selected_program_description) as TextView)
            .setTextWithFade(program.longDescription, 150L)
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * The channel adapter receives scrollSync with `!!`, so attachScrollSync must have set it
     * first or this throws. The timeline gets its adapter before attachTimeline is called.
     */
    override fun onChannelsLoaded(channels: ArrayList<VmxChannel>) {
        channelCount = channels.size
        attachScrollSync(view?.findViewById(R.id.recycler_guide_channels))
        val timelineRecycler = view?.findViewById<RecyclerView>(R.id.recycler_guide_timeline)?.apply {
            layoutManager = LinearLayoutManager(this@GuideFragment.context, RecyclerView.HORIZONTAL, false)
        }
        timelineRecycler?.adapter = GuideTimeAdapter(this)
        attachTimeline(timelineRecycler)

        val channelsRecycler = view?.findViewById<RecyclerView?>(R.id.recycler_guide_channels)?.apply {
            layoutManager = LinearLayoutManager(this@GuideFragment.context, RecyclerView.VERTICAL, false)
        }
        channelsRecycler?.adapter = GuideChannelAdapter(channels, scrollSync!!, this, this)
    }

    /**
     * Selects the SDK's current channel at the given time with a direct jump; it also runs for
     * today's data, using the current time.
     */
    override fun onTimeSelected(time: Long) {
        super.onTimeSelected(time)
        selectedTimeMs = time
        scheduleSelection(
            time = time,
            index = StreamingSdk.instance.currentChannelIndex,
            smooth = false,
            direction = 1
        )
    }

    override fun onDvrStateChanged(event: VmxProgramEvent) {
        super.onDvrStateChanged(event)

        selectedProgramHolder?.setRecordingVisible(event.hasDvr)
    }

    /**
     * Each day flagged as an update is sent to the channel adapter and unflagged; days without the
     * flag are only logged.
     */
    override fun onDaysUpdated(data: ArrayList<GuideDay>) {
        data.forEachIndexed { index, day ->
            if (day.isUpdate) {
                // Clearing the flag stops the same list, if passed in again, from re-applying this
                // day.
                data[index].isUpdate = false
                val adapter =
                    view?.findViewById<RecyclerView?>(R.id.recycler_guide_channels)?.adapter as GuideChannelAdapter?
                adapter?.updatePrograms(day.data)
                if (day.isToday()) {
                    // Only today's data moves the selection to now, shows the time bar and hides
                    // the loading spinner, half a second after the programs are handed to the
                    // adapter (if the screen's views are still there by then).
                    runOnMainThreadDelayed(
                        block = {
                            onTimeSelected(System.currentTimeMillis())
                            (findCachedView(R.id.ll_current_time) as FrameLayout?)?.let { setVisible(it) }
                            (findCachedView(R.id.loading_layout) as ProgressBar?)?.let { setGone(it) }
                        },
                        delayMillis = 500
                    )
                }
            } else Log.e(TAG, "Ignoring a day. Not an update.")
        }
    }

    /**
     * Remembers the clicked cell, selects its channel at the program's original start, and opens
     * the details dialog. A dialog already registered under the tag is reused, not recreated. The
     * holder cast throws for any other holder type.
     */
    override fun onProgramClick(program: VmxProgramEvent, holder: RecyclerView.ViewHolder) {
        Log.d(TAG, "onProgramSelected originalStartTime = ${program.originalStartTime} channelID = ${program.channelId}")
        selectedProgramHolder = holder as GuideProgramAdapter.ProgramCellHolder
        selectChannel(program.channelId, program.originalStartTime)
        val fm = childFragmentManager
        programDialog = fm.findFragmentByTag(ProgramGuideDialog.tag) as ProgramGuideDialog?
        if (programDialog == null) {
            programDialog = ProgramGuideDialog.create(program, this)
            // Shown at once: the details asked for above can come back before a posted commit.
            programDialog?.showNow(fm, ProgramGuideDialog.tag)
        }
    }

    /**
     * The lookback button is only added to a dialog that is showing and not being removed.
     */
    override fun onDetailsLoaded(programDetails: ProgramDetails) {
        super.onDetailsLoaded(programDetails)
        programDialog?.let { dialog ->
            if (dialog.dialog?.isShowing == true && !dialog.isRemoving) {
                dialog.showLookbackButton(programDetails)
            }
        }
    }

    override fun onRecordProgram(program: VmxProgramEvent) {
        toggleRecording(program)
    }

    /**
     * Needs the details currently loaded; when there are none, a toast is shown instead of
     * playback.
     */
    override fun onStartOver() {
        currentDetails()?.let { programDetails ->
            (activity as MainActivity).playDvrFromStart(programDetails)
        } ?: Toast.makeText(context, getString(R.string.toast_cant_retrieve_program), Toast.LENGTH_SHORT).show()
    }

    override fun onWatchNow(program: VmxProgramEvent) {
        (activity as MainActivity).tuneById(program.channelId)
    }

    /**
     * Keeps the time bar's clock text in step with each tick.
     */
    override fun onTimeTick(time: Long) {
        super.onTimeTick(time)

        (findCachedView(R.id.tv_current_time) as TextView?)?.text = formatTime(time)
    }

    override fun onPlayLookback(program: ProgramDetails) {
        (activity as MainActivity).playProgramFromDetails(program)
    }

    // Looks up a view of the fragment layout, caching only views that were found.
    fun findCachedView(id: Int): View? {
        // A miss is not cached, so a view that is absent now is looked up again on the next call.
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById(id)
            if (cached != null) {
                viewCache[id] = cached
            }
        }
        return cached
    }

    /**
     * Only the remembered time changes; the row and focus stay as they are.
     */
    override fun onScrolledTo(time: Long) {
        selectedTimeMs = time
    }

    /**
     * Steps one row from the last selected row at the remembered time; a result outside 0 until
     * channelCount sends focus to the time bar.
     */
    fun moveSelection(direction: Int) {
        val index = selectedChannelIndex + direction
        scheduleSelection(
            time = selectedTimeMs,
            index = index,
            smooth = true,
            direction = direction
        )
    }



    override fun onRecordSeries(program: VmxProgramEvent) {
        recordSeries(program)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_guide_fragment, container, false)
    }

    /**
     * Drops the dialog reference, and after super empties the view cache so no view of this layout
     * outlives it.
     */
    override fun onDestroyView() {
        programDialog = null

        super.onDestroyView()
        clearViewCache()
    }
    /**
     * Shows the current time, opens the date sheet on click and routes D-pad presses on the time
     * bar into the guide.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.tv_current_time) as TextView?)?.text = formatTime(Calendar.getInstance().time.time)

        (findCachedView(R.id.ll_current_time) as FrameLayout).setOnClickListener { v -> showDateDialog(v) }

        (findCachedView(R.id.ll_current_time) as FrameLayout).setOnKeyListener { _, keyCode, keyEvent ->
            return@setOnKeyListener if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                // Before any selection, the bar jumps to the program airing now.
                val time = if (selectedTimeMs <= 0) System.currentTimeMillis() else selectedTimeMs
                Log.d(
                    TAG,
                    "mCurrentSelectedTimeLayout KeyListener Pressed - keyCode: $keyCode action = ${keyEvent.action} time = $time  mChannelSize = $channelCount"
                )
                when (keyCode) {
                    // Down enters the first row; up enters the last row. With no channels, up
                    // gives -1, which sends focus straight back to the bar.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        scheduleSelection(
                            time = time,
                            index = 0,
                            smooth = false,
                            direction = 1
                        )
                    }

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        scheduleSelection(
                            time = time,
                            index = channelCount - 1,
                            smooth = false,
                            direction = -1
                        )
                    }

                    else -> return@setOnKeyListener false
                }
                // Handled up and down presses still return false, so the event is not consumed.
                false

            } else if (keyEvent.action == KeyEvent.ACTION_UP) {
                // Consume the release of the menu key.
                when (keyCode) {
                    // Only the release of the menu key is consumed; its press is passed on.
                    KeyEvent.KEYCODE_MENU -> {
                        true
                    }

                    else -> false
                }
            } else false
        }
    }

    override fun onProgramSelected(item: VmxProgramEvent) {
        showSelectedProgram(item)
    }

    /**
     * Up and down move one row from the cell's channel. Any other key gives direction 0 and
     * reselects the same row. The remembered time wins over the cell's time whenever one is set.
     */
    override fun onKeyAction(
        keyCode: Int,
        time: Long,
        channelIndex: Int
    ) {
        var index = channelIndex
        val direction = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                index--
                -1
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                index++
                1
            }

            else -> 0
        }
        scheduleSelection(
            time = selectedTimeMs.takeIf { it > 0 } ?: time,
            index = index,
            smooth = true,
            direction = direction
        )
    }

    /**
     * The time bar shows the slot's time as the timeline moves.
     */
    override fun onSlotChanged(time: Long) {
        (findCachedView(R.id.tv_current_time) as TextView?)?.text = formatTime(time)
    }

    override fun onDeleteRecording(program: VmxProgramEvent) {
        deleteRecording(program)
    }
}
