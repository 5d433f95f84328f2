/*
 * Tests IntRange, IntProgression, IntProgressionIterator and the RangesKt coercion and builder
 * functions, called as plain functions. Every empty range equals IntRange.EMPTY, whatever its
 * bounds. A progression stops at the last value its step can reach. The helpers reject a zero step
 * or inverted coercion bounds with IllegalArgumentException.
 */
package app.ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RangesTest {
    @Test
    fun intRangeIsEqualToEveryEmptyRangeAndPrintsItsBounds() {
        assertTrue(IntRange(1, 0).isEmpty())
        assertFalse(IntRange(3, 3).isEmpty())
        // Any range whose first value is past its last is empty and equals EMPTY with the same
        // hash, so empty ranges are interchangeable as map keys.
        assertEquals(IntRange.EMPTY, IntRange(5, 2))
        assertEquals(IntRange.EMPTY.hashCode(), IntRange(5, 2).hashCode())
        assertEquals(IntRange(1, 3), IntRange(1, 3))
        assertNotEquals(IntRange(1, 3), IntRange(1, 4))
        assertEquals("1..3", IntRange(1, 3).toString())
    }

    @Test
    fun iteratorStepsUpAndDownToTheLastReachableValueWithoutWrapping() {
        // The end 6 cannot be reached from 1 in steps of 2, so the last value is 5; likewise 10
        // counting down by 3 stops at 1, before reaching 0.
        assertEquals(listOf(1, 3, 5), IntProgression(1, 6, 2).toList())
        assertEquals(listOf(10, 7, 4, 1), IntProgression(10, 0, -3).toList())
        // The iterator stops at Int.MAX_VALUE instead of wrapping past it.
        assertEquals(listOf(Int.MAX_VALUE - 1, Int.MAX_VALUE), IntRange(Int.MAX_VALUE - 1, Int.MAX_VALUE).toList())
        assertTrue(IntProgression(1, 5, -1).isEmpty())
        // An iterator from 5 to 1 with step 1 starts out empty, and nextInt on it throws
        // NoSuchElementException.
        val empty = IntProgressionIterator(5, 1, 1)
        assertFalse(empty.hasNext())
        assertThrows(NoSuchElementException::class.java) { empty.nextInt() }
        assertThrows(IllegalArgumentException::class.java) { IntProgression(1, 5, 0) }
    }

    @Test
    fun coercionClampsToTheBoundsAndRejectsAnInvertedRange() {
        assertEquals(5, RangesKt.coerceAtLeast(2, 5))
        assertEquals(7L, RangesKt.coerceAtLeast(7L, 5L))
        assertEquals(5, RangesKt.coerceAtMost(9, 5))
        assertEquals(-1L, RangesCoercionKt.coerceAtMost(-1L, 5L))
        assertEquals(listOf(0, 4, 10), listOf(-3, 4, 15).map { RangesKt.coerceIn(it, 0, 10) })
        // A minimum of 10 above a maximum of 0 is rejected, and the message gives both bounds.
        val error = assertThrows(IllegalArgumentException::class.java) { RangesKt.coerceIn(1, 10, 0) }
        assertEquals("Cannot coerce value to an empty range: maximum 0 is less than minimum 10.", error.message)
    }

    @Test
    fun downToStepAndUntilBuildProgressionsInTheirDirection() {
        assertEquals(listOf(5, 4, 3, 2, 1), RangesKt.downTo(5, 1).toList())
        assertTrue(RangesKt.downTo(1, 5).isEmpty())
        // step keeps the direction of a downTo progression: 10, 7, 4, 1.
        assertEquals(listOf(10, 7, 4, 1), RangesKt.step(RangesKt.downTo(10, 0), 3).toList())
        assertEquals(listOf(0, 4, 8), RangesKt.step(IntRange(0, 10), 4).toList())
        val error = assertThrows(IllegalArgumentException::class.java) { RangesKt.step(IntRange(0, 10), 0) }
        assertEquals("Step must be positive, was: 0.", error.message)
        assertEquals(IntRange(0, 2), RangesKt.until(0, 3))
        assertTrue(RangesKt.until(3, 3).isEmpty())
        // With Int.MIN_VALUE as the end, until cannot step back one below it, so it returns the
        // EMPTY instance itself.
        assertSame(IntRange.EMPTY, RangesKt.until(0, Int.MIN_VALUE))
    }
}
