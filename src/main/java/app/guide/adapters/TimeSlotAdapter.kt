/*
 * Generates half-hour slot start times from the start of the device's range and serves them as
 * list items. A time is matched to the slot that holds it, for positioning and for redraws.
 * Binding reports each newly bound slot start to the listener.
 */
package app.guide.adapters

import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import app.guide.DeviceInfo
import java.util.Calendar
import java.util.concurrent.TimeUnit

abstract class TimeSlotAdapter(dayListener: OnTimeSlotListener) : TimeAwareAdapter() {
    interface OnTimeSlotListener {
        fun onSlotChanged(time: Long)
    }


    /**
     * Number of loop passes in generateSlots. Each pass adds two slots, so a totalSlots of 2 gives
     * 48 passes and 96 half-hour slots.
     */
    private val hourCount: Int = DeviceInfo.totalSlots * 24
    private val startTime: Long = DeviceInfo.getStartOfRangeMillis()

    protected val slotStarts: ArrayList<Long> = ArrayList()
    private val listener: OnTimeSlotListener
    val slotLength: Int = DeviceInfo.minutesToPx(30)
    private var lastBoundTime: Long = 0

    init {
        listener = dayListener
        generateSlots()

        notifyDataSetChanged()
    }

    override fun findPositionForTime(time: Long): Pair<Int, Long> {
        var position: Int = findSlotIndex(time)
        if (position == -1) {
            Log.e(TAG, "getPositionByTime: position is -1. Returning.")
            return Pair(-1, 0L)
        }
        return Pair(position, slotStarts[position])
    }

    override fun notifyProgressChanged(time: Long) {
        var position: Int = findSlotIndex(time)
        if (position == -1) {
            Log.e(TAG, "notifyCurrentProgress: position is -1. Returning.")
            return
        }
        notifyItemChanged(position)
        notifyItemChanged(position + 1)
        notifyItemChanged(position - 1)
    }

    fun getData(): ArrayList<Long> {
        return slotStarts
    }

    open fun findSlotIndex(time: Long): Int {
        var index: Int = 0
        for (start in this.slotStarts) {
            // Slots are half-open 30-minute spans, so a time exactly on a boundary matches the
            // later slot.
            if (isInSlot(start, time)) return index
            ++index
        }
        return -1
    }

    fun getSlotStart(pos: Int): Long {
        // A position past the end gives 0 instead of throwing.
        return if (this.slotStarts.size > pos) slotStarts[pos] else 0
    }

    fun isInSlot(slotTime: Long, time: Long): Boolean {
        return slotTime <= time && (slotTime +
                TimeUnit.MINUTES.toMillis(30L)) > time
    }

    override fun getItemCount(): Int {
        return slotStarts.size
    }

    fun generateSlots() {
        val calendar: Calendar = Calendar.getInstance()
        // This is the only place the field is read; inside the loop, the local startTime shadows
        // it.
        calendar.setTimeInMillis(startTime)

        // Two half-hour slots per iteration
        for (i in 1..hourCount) {
            var startTime: Long = calendar.getTimeInMillis()

            slotStarts.add(startTime)

            calendar.add(Calendar.MINUTE, 30)
            startTime = calendar.getTimeInMillis()
            slotStarts.add(startTime)

            calendar.add(Calendar.MINUTE, 30)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val slotStart: Long = slotStarts[position]
        // lastBoundTime starts at 0, so the first bind notifies the listener, while binding the
        // same slot twice in a row notifies only once.
        if (lastBoundTime != slotStart) {
            lastBoundTime = slotStart
            listener.onSlotChanged(lastBoundTime)
        }
    }

    companion object {
        private val TAG: String = TimeSlotAdapter::class.java.getSimpleName()
    }
}
