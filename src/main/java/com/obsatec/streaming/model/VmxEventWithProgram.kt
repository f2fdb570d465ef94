/*
 * Pairs a nullable VmxEvent with a Set of VmxProgram values, which is empty by default.
 */
package com.obsatec.streaming.model

data class VmxEventWithProgram(
    var event: VmxEvent? = null,
    var program: Set<VmxProgram> = emptySet()
)
