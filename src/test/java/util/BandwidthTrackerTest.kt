/*
 * Checks that reset drops earlier samples, and that the mean and population standard deviation
 * cover only the samples added since.
 */
package util

import org.junit.Assert.assertEquals
import org.junit.Test

class BandwidthTrackerTest {
    @Test
    fun meanAndPopulationDeviationOfTheSamplesSinceTheLastReset() {
        val tracker = BandwidthTracker()
        longArrayOf(1, 1000).forEach(tracker::addSample)
        tracker.reset()
        tracker.addSample(3_000_000)
        assertEquals(3_000_000.0, tracker.getMean(), 0.0)
        assertEquals(0.0, tracker.getStdDev(), 0.0)
        longArrayOf(1_000_000, 2_000_000, 2_000_000, 2_000_000, 4_000_000, 5_000_000, 7_000_000).forEach(tracker::addSample)
        assertEquals(3_250_000.0, tracker.getMean(), 1e-6)
        // Eight samples totalling 26e6 give a mean of 3.25e6; squared deviations sum to 27.5e12,
        // and dividing by 8 gives 3.4375e12, whose root is about 1.854e6.
        assertEquals(1_854_049.6, tracker.getStdDev(), 0.1)
    }
}
