/*
 * Filters lazily, pulling source items only when hasNext or next needs one and buffering the first
 * match. The three-valued state lets hasNext be called repeatedly without consuming further items.
 */
package sequences

/**
 * A sequence that returns the values from the underlying [sequence] that match the [predicate].
 */
internal class FilteringSequence<T>(
    private val sequence: Sequence<T>,
    private val predicate: (T) -> Boolean
) : Sequence<T> {
    override fun iterator(): Iterator<T> = FilterIterator()

    private inner class FilterIterator : Iterator<T> {
        private val sourceIterator = sequence.iterator()

        private var nextState: Int = -1 // -1 for unknown, 0 for done, 1 for continue
        private var nextItem: T? = null

        // Consumes source items up to and including the first match. Reaching the end sets the
        // done state, after which hasNext stays false.
        private fun calcNext() {
            while (sourceIterator.hasNext()) {
                val item = sourceIterator.next()
                if (predicate(item)) {
                    nextItem = item
                    nextState = 1
                    return
                }
            }
            nextState = 0
        }

        override fun next(): T {
            if (nextState == -1)
                calcNext()
            if (nextState == 0)
                throw NoSuchElementException()
            val result = nextItem
            nextItem = null
            // Resetting to unknown makes the next call look ahead again. Clearing nextItem drops
            // the reference to the returned value.
            nextState = -1
            @Suppress("UNCHECKED_CAST")
            return result as T
        }

        override fun hasNext(): Boolean {
            if (nextState == -1)
                calcNext()
            return nextState == 1
        }
    }
}
