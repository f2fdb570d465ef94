/*
 * Mutable channel entry that implements Serializable so it can pass through Java serialization.
 */
package com.obsatec.streaming.model

import java.io.Serializable

data class RecentlyWatchedChannel(
    var id: Long,
    var name: String,
    var imageUrl: String
): Serializable
