package base

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.guide.DeviceInfo
import app.guide.ScrollSyncListener
import app.guide.adapters.DayHeaderAdapter
import app.viewmodel.ProgramViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEvent
import com.obsatec.streaming.model.converter.GuideDay
import java.util.concurrent.TimeUnit

/**
 * Base of the guide screen: it holds the guide's [ProgramViewModel] and hands its data to the screen through the
 * on* hooks, keeps the guide's lists scrolling together, ticks the guide's clock every minute and shows its
 * bottom sheets. A day picked in the date picker selects that day's time.
 */
open class BaseFragment : Fragment(), DayHeaderAdapter.OnDayClickListener {
    private val programViewModel by lazy {
        ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[ProgramViewModel::class.java]
    }
    protected var scrollSync: ScrollSyncListener? = null
    private var bottomSheet: BottomSheetDialog? = null
    private val clock = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            onTimeTick(System.currentTimeMillis())
            clock.postDelayed(this, TimeUnit.MINUTES.toMillis(1))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        programViewModel.channels.observe(viewLifecycleOwner) { if (it != null) onChannelsLoaded(it) }
        programViewModel.guideDays.observe(viewLifecycleOwner) { if (it != null) onDaysUpdated(it) }
        programViewModel.eventLiveData.observe(viewLifecycleOwner) { if (it != null) onDvrStateChanged(it) }
        programViewModel.detailsLiveData.observe(viewLifecycleOwner) { if (it != null) onDetailsLoaded(it) }
    }

    override fun onStart() {
        super.onStart()
        clock.post(tick)
    }

    override fun onStop() {
        clock.removeCallbacks(tick)
        super.onStop()
    }

    override fun onDestroyView() {
        scrollSync?.stopPeriodicUpdate()
        scrollSync = null
        bottomSheet?.dismiss()
        super.onDestroyView()
    }

    open fun onChannelsLoaded(channels: ArrayList<VmxChannel>) {}

    open fun onDaysUpdated(data: ArrayList<GuideDay>) {}

    open fun onDvrStateChanged(event: VmxProgramEvent) {}

    open fun onDetailsLoaded(programDetails: ProgramDetails) {}

    open fun onTimeTick(time: Long) {}

    open fun clearViewCache() {}

    /** Scrolls the guide's rows and timeline to [time]. */
    open fun onTimeSelected(time: Long) {
        scrollSync?.scrollToTime(time)
    }

    override fun onDayClick(day: Long) {
        bottomSheet?.dismiss()
        onTimeSelected(day)
    }

    /** The channel list: its touches drive every list that scrolls with it. */
    fun attachScrollSync(channels: RecyclerView?) {
        scrollSync = ScrollSyncListener().apply {
            attachTo(channels)
            startPeriodicUpdate()
        }
    }

    fun attachTimeline(timeline: RecyclerView?) {
        scrollSync?.addRecyclerView(timeline)
    }

    /** Loads the details of the programme of [channelId] starting at [startTime]. */
    fun selectChannel(channelId: Long, startTime: Long) = programViewModel.loadDetails(channelId, startTime)

    fun currentDetails(): ProgramDetails? = programViewModel.detailsLiveData.value

    /** Records [event], or cancels its recording when it has one. */
    fun toggleRecording(event: VmxProgramEvent) {
        if (event.hasDvr) programViewModel.cancelRecording(event) else programViewModel.scheduleRecording(event)
    }

    fun recordSeries(event: VmxProgramEvent) = programViewModel.recordSeries(event)

    fun deleteRecording(event: VmxProgramEvent) = programViewModel.cancelRecording(event)

    fun formatTime(time: Long): String = DeviceInfo.formatTimestamp(time)

    fun isDialogShowing() = bottomSheet?.isShowing == true

    fun showBottomSheet(contentView: View, themeRes: Int, widthPx: Int, gravity: Int) {
        bottomSheet = BottomSheetDialog(requireContext(), themeRes).apply {
            setContentView(contentView)
            window?.setLayout(widthPx, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setGravity(gravity)
            show()
        }
    }
}
