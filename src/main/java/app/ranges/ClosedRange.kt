package app.ranges

/**
 * A range of values of type `T` that is closed on both ends, i.e. includes both its [start] and [endInclusive] in the range.
 *
 * @param T the type of the range bounds. Must be [Comparable].
 */
interface ClosedRange <T : Comparable<T>> {
    val start: T

    val endInclusive: T


    /**
     * The default implementations of some operations for any kind of closed range.
     */
    object ClosedRangeDefaults {
        /**
         * Checks whether the specified [value] belongs to the range.
         */
        fun <T : Comparable<T>> contains(range: ClosedRange<T>, value: T): Boolean {
            // Both bounds count, so 1..3 contains 1 and 3. An empty range contains nothing,
            // because no value can be both at least start and at most a smaller end.
            return value >= range.start && value <= range.endInclusive
        }


        /**
         * Checks whether the range is empty.
         *
         * The range is empty if its start value is greater than the end value.
         */
        fun <T : Comparable<T>> isEmpty(range: ClosedRange<T>): Boolean {
            return range.start > range.endInclusive
        }
    }
}
