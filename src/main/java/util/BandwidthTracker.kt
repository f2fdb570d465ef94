package util

import kotlin.math.sqrt

/**
 * Running mean and standard deviation of the bandwidth estimates of one stream.
 */
class BandwidthTracker {
    private var count = 0
    private var mean = 0.0
    private var squares = 0.0

    fun addSample(sample: Long) {
        count++
        val delta = sample - mean
        mean += delta / count
        squares += delta * (sample - mean)
    }

    fun reset() {
        count = 0
        mean = 0.0
        squares = 0.0
    }

    fun getMean(): Double = mean

    fun getStdDev(): Double = if (count > 1) sqrt(squares / (count - 1)) else 0.0
}
