/*
 * Holds playback, transfer, DRM and memory statistics in one mutable data class whose fields all
 * start at zero, or null for bitrateMap.
 */
package com.obsatec.streaming.model

import android.util.Pair

/**
 * Every property is a var with a default, so an empty instance can be built and filled in field by
 * field; equals, hashCode and copy cover all of them, including bitrateMap, which pairs an Int
 * with a Long per Int key.
 */
data class StreamingAnalytics(
        var streamId:Int = 0,
        var transport:Int= 0,
        var strategy:Int= 0,
        var connectionType:Int= 0,
        var videoResolutionChanges:Int= 0,
        var startupTime:Long= 0,
        var playerRestarts:Int= 0,
        var playerBuffering:Int= 0,
        var playerEoStream:Int= 0,
        var playerPaused:Int= 0,
        var playerSeeks:Int= 0,
        var positionErrors:Int= 0,
        var windowDurationErrors:Int= 0,
        var renderedBuffers:Int= 0,
        var droppedBuffers:Int= 0,
        var maxConsecutiveDroppedBuffers:Int= 0,
        var loadErrors:Int= 0,
        var droppedVideoFrames:Int= 0,
        var drmKeysLoaded:Int= 0,
        var drmSessionManagerErrors:Int= 0,
        var multicastBytes:Long= 0,
        var unicastBytes:Long= 0,
        var multicastFiles:Int= 0,
        var unicastFiles:Int= 0,
        var rangeRequests:Int= 0,
        var bandwidthMean:Double= 0.0,
        var bandwidthStdDev:Double= 0.0,
        var bitrateMap:Map<Int, Pair<Int,Long>>? = null,
        var memoryPercentageUsage:Int= 0
) {
}
