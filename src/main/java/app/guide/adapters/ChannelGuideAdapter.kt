/*
 * Lays out one guide row per channel and passes program data to each row's own adapter, which it
 * looks up by channel id in a map filled through setRowAdapter. Incoming program responses are
 * sent on by channel id. Horizontal positioning reads the shared time offset from the scroll-sync
 * listener, and row lists are attached to that same listener.
 */
package app.guide.adapters

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.guide.ScrollSyncListener
import com.obsatec.streaming.model.VmxChannel
import com.obsatec.streaming.model.VmxProgramEventResponse

abstract class ChannelGuideAdapter(
    private val channels: ArrayList<VmxChannel>,
    private val syncScrollManager: ScrollSyncListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Keyed by channel id; registering a row adapter again for the same id replaces the earlier
     * one.
     */
    private val rowAdapters: MutableMap<Long?, GuideRowAdapter> = HashMap()

    open fun scrollToCurrentTime(recyclerView: RecyclerView) {
        val time: Long = syncScrollManager.timeOffset
        // A zero or negative offset leaves the list where it is.
        if (time > 0) {
            val lm = recyclerView.getLayoutManager() as LinearLayoutManager
            // The passed list must hold a GuideRowAdapter, or this cast throws.
            val adapter: GuideRowAdapter = recyclerView.getAdapter() as GuideRowAdapter
            val pair = adapter.findPositionForTime(time)
            val position = pair.first
            if (position == -1) {
                Log.e(TAG, "scrollToTime: Position is -1. Not scrolling.")
                return
            }
            val offset = pair.second
            lm.scrollToPositionWithOffset(position, offset.toInt())
        }
    }

    open fun updatePrograms(programs: ArrayList<VmxProgramEventResponse>) {
        for (response in programs) {
            // A response whose channel has no registered row adapter is skipped.
            val adapter = rowAdapters[response.channelId]
            if (adapter != null) {
                adapter.setPrograms(response.events)
            }
        }
    }

    open fun setRowAdapter(channelId: Long, rowAdapter: GuideRowAdapter) {
        rowAdapters[channelId] = rowAdapter
    }

    open fun attachScrollManager(rv: RecyclerView?) {
        syncScrollManager.addRecyclerView(rv)
    }

    open fun getRowAdapter(position: Int): GuideRowAdapter? {
        return rowAdapters[getChannel(position).id]
    }

    open fun getChannel(position: Int): VmxChannel {
        return channels[position]
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    companion object {
        private val TAG: String = ChannelGuideAdapter::class.java.getSimpleName()
    }
}
