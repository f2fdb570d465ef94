/*
 * Wraps one day of guide events. It keeps the day's start time in milliseconds, the end time 24
 * hours later, and an update flag that can be changed.
 */
package com.obsatec.streaming.model.converter

import com.obsatec.streaming.model.VmxProgramEventResponse
import java.util.concurrent.TimeUnit

class GuideDay(dayStart: Long, data: ArrayList<VmxProgramEventResponse>, update: Boolean) {
    val dayStart = dayStart
    private val mDayEnd = dayStart + TimeUnit.HOURS.toMillis(24)
    private var mUpdate = update
    private val mData = data

    fun isToday(): Boolean {
        val time = System.currentTimeMillis()
        // Both ends are inclusive, so a time exactly 24 hours after dayStart also counts as today.
        return time in dayStart..mDayEnd
    }

    var isUpdate: Boolean
        get() = mUpdate
        set(update) {
            mUpdate = update
        }

    val data: ArrayList<VmxProgramEventResponse>
        get() = this.mData
}
