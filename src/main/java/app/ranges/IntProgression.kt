package app.ranges

/**
 * A progression of values of type `Int` from [first] to [last] by [step]. [last] is the last
 * value reachable from the start in whole steps, so (1, 6, 2) has last 5.
 */
open class IntProgression(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    val first: Int = start

    // The stdlib validates the step (zero and Int.MIN_VALUE throw) and computes the last element.
    val last: Int = kotlin.ranges.IntProgression.fromClosedRange(start, endInclusive, step).last


    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)


    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last


    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)
    }
}
