/*
 * Holds one guide channel's id, number, icon URL and its events.
 */
package com.obsatec.streaming.model

data class EpgChannel(
    var id: Long = 0,
    var number: String = "",
    var iconUrl: String = "",
    var events: List<EpgEvent> = emptyList()
)
