/*
 * Pairs a nullable VmxChannel with its list of VmxEvent entries, which is empty by default.
 */
package com.obsatec.streaming.model

data class VmxChannelWithSchedule(
    var channel: VmxChannel? = null,
    var schedule: List<VmxEvent> = emptyList()
)
