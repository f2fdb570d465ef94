package com.obsatec.streaming.model

import t4.c_2

/**
 * Declaration order gives ordinals 0, 1, 2, matching each tag; reordering breaks that match.
 */
enum class DiscoveryType {
    @c_2("0") CHANNEL,
    @c_2("1") SHOWTIMES,
    @c_2("2") SERIES
}
