/*
 * Pairs a list of guide channels with the start and end of the displayed window.
 */
package com.obsatec.streaming.model

data class EpgPage(
    var channels: List<EpgChannel> = emptyList(),
    var displayStartTime: Long = 0,
    var displayEndTime: Long = 0
)
