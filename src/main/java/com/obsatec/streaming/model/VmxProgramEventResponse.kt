/*
 * Wraps a parsed list of program events with its success flag and error code, stored by ObjectBox
 * with a to-one link to a VmxChannel.
 */
package com.obsatec.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.objectbox.BoxStore
import io.objectbox.annotation.Entity
import io.objectbox.relation.ToOne

@Entity
data class VmxProgramEventResponse(
    var id: Long = 0,

    @Expose
    @SerializedName("success")
    var success: Boolean = false,

    @Expose
    @SerializedName("data")
    var events: List<VmxProgramEvent>,

    @SerializedName("error_code")
    var errorCode: Int = -1,

    var channelId: Long = 0,
    var time: Long = 0
) {
    @JvmField
    @Transient
    var __boxStore: BoxStore? = null

    lateinit var channel: ToOne<VmxChannel>

    init {
        // Built here so the lateinit relation is set before any read.
        channel = ToOne(this, VmxProgramEventResponse_.channel)
    }

    /**
     * Supplies a no-argument form with an empty event list and error code -1.
     */
    constructor() : this(0, false, emptyList(), -1, 0, 0)
}
