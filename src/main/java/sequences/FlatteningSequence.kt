package sequences

/**
 * A sequence that maps each value of the underlying [sequence] with [transformer], turns the result
 * into an iterator with [iterator] and returns the items of those iterators in turn.
 */
internal class FlatteningSequence<T, R, E>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R,
    private val iterator: (R) -> Iterator<E>
) : Sequence<E> {
    override fun iterator(): Iterator<E> = object : Iterator<E> {
        private val source = sequence.iterator()
        private var items: Iterator<E> = emptyList<E>().iterator()

        override fun hasNext(): Boolean {
            // Skips sources whose items are empty; the transformer runs once per source value.
            while (!items.hasNext()) {
                if (!source.hasNext()) return false
                items = iterator(transformer(source.next()))
            }
            return true
        }

        override fun next(): E {
            if (!hasNext()) throw NoSuchElementException()
            return items.next()
        }
    }
}
