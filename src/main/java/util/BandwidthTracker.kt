package util

import kotlin.math.sqrt

/**
 * Running mean and standard deviation of the bandwidth estimates (Welford's method).
 */
class BandwidthTracker {
    private var count = 0L
    private var mean = 0.0
    private var squares = 0.0

    fun reset() {
        count = 0
        mean = 0.0
        squares = 0.0
    }

    fun addSample(sample: Long) {
        count++
        val delta = sample - mean
        mean += delta / count
        squares += delta * (sample - mean)
    }

    fun getMean(): Double = mean

    /** The population standard deviation; 0 before two samples. */
    fun getStdDev(): Double = if (count < 2) 0.0 else sqrt(squares / count)
}
