/*
 * Holds one channel's program events in time order and tells the list view as batches of events
 * are merged in. A time maps to the event that covers it, and then to a position plus a pixel
 * offset that the channel adapter scrolls to. The same lookup decides which items to redraw as
 * time moves on.
 */
package app.guide.adapters

import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import app.guide.DeviceInfo
import com.obsatec.streaming.model.VmxProgramEvent
import java.util.concurrent.TimeUnit

abstract class GuideRowAdapter(protected val onItemClickListener: OnProgramClickListener) : TimeAwareAdapter() {
    interface OnProgramClickListener {
        fun onProgramClick(event: VmxProgramEvent, holder: RecyclerView.ViewHolder)
    }

    private val events: ArrayList<VmxProgramEvent> = ArrayList()
    val listener: OnProgramClickListener

    val cellMargin: Int = DeviceInfo.dpToPx(4)

    init {
        listener = onItemClickListener
    }

    override fun findPositionForTime(time: Long): Pair<Int, Long> {
        val position: Int = findEventIndex(time)
        if (position == -1) {
            Log.e(TAG, "getPositionByTime: position is -1. Returning.")
            return Pair(-1, 0L)
        }
        return Pair(position, computeOffset(time, position).toLong())
    }

    override fun notifyProgressChanged(time: Long) {
        var position: Int = findEventIndex(time)
        if (position == -1) {
            Log.e(TAG, "notifyCurrentProgress: position is -1. Returning.")
            return
        }
        notifyItemChanged(position)
        // Neighbours are refreshed as well, so the item that just ended or just started redraws
        // along with the current one.
        notifyItemChanged(position + 1)
        notifyItemChanged(position - 1)
    }

    fun setPrograms(data: List<VmxProgramEvent>) {
        val dataEnding: VmxProgramEvent = data[data.size - 1]
        val dataBeginning: VmxProgramEvent = data[0]

        // Existing events that lie wholly inside the new batch's span, from its first start to its
        // last end, are dropped so that the batch replaces them.
        val duplicates: MutableList<VmxProgramEvent> = ArrayList()
        for (event in events) {
            if ((event.startTime >= dataBeginning.startTime &&
                        event.endTime <= dataEnding.endTime)
            ) duplicates.add(event)
        }
        if (!duplicates.isEmpty()) {
            Log.e(TAG, "Received duplicate day data")
            val duplicatesBeginning: Int = events.indexOf(duplicates.get(0))
            events.removeAll(duplicates)

            notifyItemRangeRemoved(duplicatesBeginning, duplicates.size)
        }

        if (events.size == 0) {
            events.addAll(data)
        } else {
            val endingEvent: VmxProgramEvent = events[itemCount - 1]
            val beginningEvent: VmxProgramEvent = events[0]
            // The batch goes in front only if it ends at or before the first existing start. For
            // example, a batch ending exactly where the list begins takes the else branch and
            // lands at index 0.
            if (dataEnding.endTime > beginningEvent.startTime) {
                //the new list of data goes after the existing data
                if (dataBeginning.startTime >= endingEvent.endTime) {
                    val firstInsertedItem: Int = itemCount
                    events.addAll(data)
                    notifyItemRangeInserted(firstInsertedItem, data.size)
                    return
                }

                // Otherwise the batch goes before the first event that starts at or after the
                // batch's end, which fills a gap inside the list.
                val index: Int = events.indexOfFirst { it.startTime >= dataEnding.endTime }
                if (index < 0) {
                    Log.e(TAG, "Shouldn't be here. Couldn't find index of next day.")
                    return
                }
                events.addAll(index, data)
                notifyItemRangeInserted(index, data.size)
                return
            } else {
                //the new list of data goes before the existing data
                events.addAll(0, data)
            }
        }

        // Reached both when the list was empty and when the batch was placed in front, so in each
        // case it was inserted at index 0.
        notifyItemRangeInserted(0, data.size)
    }

    val data: ArrayList<VmxProgramEvent> get() {
        return events
    }

    /**
     * Negates item.length less the pixels for the whole minutes left before the event ends. For
     * example, 20.9 minutes left truncates to 20 and gives -(item.length - minutesToPx(20)).
     */
    open fun computeOffset(time: Long, position: Int): Int {
        if (position < 0) return 0
        val item: VmxProgramEvent = events[position]
        val diffMillis: Long = item.endTime - time
        val diffPixels: Int =
            DeviceInfo.minutesToPx(TimeUnit.MILLISECONDS.toMinutes(diffMillis).toInt())
        return -(item.length - diffPixels)
    }

    override fun getItemCount(): Int {
        return events.size
    }

    /**
     * Scans linearly over half-open spans, so a time on a boundary between two events maps to the
     * later event.
     */
    open fun findEventIndex(time: Long): Int {
        var index: Int = -1
        var i: Int = 0
        for (event in events) {
            if (event.startTime <= time && event.endTime > time) {
                index = i
                break
            }
            ++i
        }
        return index
    }

    /**
     * Unlike findEventIndex, this excludes both ends, so a time equal to the start does not count
     * as airing.
     */
    fun isAiring(startTime: Long, endTime: Long, time: Long): Boolean {
        return (endTime > time) && (startTime < time)
    }

    companion object {
        private val TAG: String = GuideRowAdapter::class.java.getSimpleName()
    }
}
