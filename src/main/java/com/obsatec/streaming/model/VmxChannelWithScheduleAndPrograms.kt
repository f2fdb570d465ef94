/*
 * Like the plain schedule pairing, except that each schedule entry is a VmxEventWithProgram.
 */
package com.obsatec.streaming.model

data class VmxChannelWithScheduleAndPrograms(
    var channel: VmxChannel? = null,
    var schedule: List<VmxEventWithProgram> = emptyList()
)
