/*
 * Checks three lazy sequence wrappers against expected lists. Filtering keeps matches including
 * null, and an iterator with nothing left throws NoSuchElementException. The transformer runs
 * again on every pass instead of caching. flatMap calls nothing until iterated and skips inner
 * iterators that are empty.
 */
package sequences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class SequencesTest {
    @Test
    fun filteringKeepsMatchesIncludingNullAndThenThrows() {
        // The predicate has to accept null explicitly; 1 and 3 fail it, so source order gives
        // [null, 2, 4].
        assertEquals(listOf(null, 2, 4), FilteringSequence(sequenceOf(1, null, 2, 3, 4)) { it == null || it % 2 == 0 }.toList())
        val none = FilteringSequence(sequenceOf(1, 3)) { it % 2 == 0 }.iterator()
        assertFalse(none.hasNext())
        assertThrows(NoSuchElementException::class.java) { none.next() }
    }

    @Test
    fun transformingRunsTheTransformerOnEveryPass() {
        var calls = 0
        val doubled = TransformingSequence(sequenceOf(1, 2)) { calls++; it * 2 }
        assertEquals(listOf(2, 4), doubled.toList())
        assertEquals(listOf(2, 4), doubled.toList())
        // Two full passes over two items give 2 × 2 = 4 calls.
        assertEquals(4, calls)
    }

    @Test
    fun flatMapIsLazyAndSkipsEmptyResults() {
        var calls = 0
        val letters = TransformingSequence(sequenceOf(0, 2, 0, 1)) { calls++; "ab".take(it) }.flatMap { it.iterator() }
        assertEquals(0, calls)
        assertEquals(listOf('a', 'b', 'a'), letters.toList())
        // Four source items give four calls; the two zero-length results add nothing, leaving "ab"
        // and "a" flattened to a, b, a.
        assertEquals(4, calls)
        val empty = TransformingSequence(sequenceOf(0)) { "x".take(it) }.flatMap { it.iterator() }.iterator()
        assertFalse(empty.hasNext())
        assertThrows(NoSuchElementException::class.java) { empty.next() }
    }
}
