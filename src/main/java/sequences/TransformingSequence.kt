package sequences

/**
 * A sequence which returns the results of applying the given [transformer] function
 * to the values in the underlying [sequence].
 */
internal class TransformingSequence<T, R>
constructor(private val sequence: Sequence<T>,
              private val transformer: (T) -> R) : Sequence<R> {

    override fun iterator(): Iterator<R> = MappingIterator()

    /**
     * Passes the untransformed source and the transformer, not this sequence.
     */
    public fun <E> flatMap(iterator: (R) -> Iterator<E>): Sequence<E> {
        return FlatteningSequence(sequence, transformer, iterator)
    }

    private inner class MappingIterator : Iterator<R> {
        private val iterator = sequence.iterator()

        override fun hasNext(): Boolean = iterator.hasNext()

        /**
         * The transformer runs on every next call; results are not cached.
         */
        override fun next(): R  = transformer(iterator.next())
    }
}
