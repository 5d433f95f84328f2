/*
 * An ascending step-1 progression from start to endInclusive that is also a ClosedRange. EMPTY is
 * 1..0, and a range counts as empty whenever first > last.
 */
package app.ranges

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ClosedRange<Int> {
    companion object {
        /**
         * An empty range of values of type Int.
         */
        val EMPTY: app.ranges.IntRange = app.ranges.IntRange(1, 0)
    }


    override val endInclusive = last


    override val start = first


    override fun isEmpty() = first > last


    override fun equals(other: Any?): Boolean {
        if (other is app.ranges.IntRange) {
            // Every empty range equals every other empty range, so 3..2 equals 1..0; a non-empty
            // range equals another only when both bounds match, for example 1..5, whose hash is
            // 31*1+5 = 36.
            return isEmpty() && other.isEmpty() || first == other.first && last == other.last
        }

        return false
    }


    override fun hashCode(): Int {
        return if (isEmpty()) -1 else (31 * first + last)
    }


    override fun toString(): String {
        return "$first..$last"
    }
}
