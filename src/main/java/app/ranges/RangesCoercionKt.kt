package app.ranges

object RangesCoercionKt {
    /**
     * Coerces an integer as close as possible to a specified minimum value.
     * @return this value if it's greater than or equal to the [minimumValue], otherwise the [minimumValue].
     */
    fun coerceAtLeast(value: Int, minimumValue: Int): Int {
        return if (value < minimumValue) minimumValue else value
    }


    /**
     * Coerces a long as close as possible to a specified minimum value.
     * @return this value if it's greater than or equal to the [minimumValue], otherwise the [minimumValue].
     */
    fun coerceAtLeast(value: Long, minimumValue: Long): Long {
        return if (value < minimumValue) minimumValue else value
    }


    /**
     * Coerces an integer as close as possible to a specified maximum value.
     * @return this value if it's less than or equal to the [maximumValue], otherwise the [maximumValue].
     */
    fun coerceAtMost(value: Int, maximumValue: Int): Int {
        return if (value > maximumValue) maximumValue else value
    }


    /**
     * Coerces a long as close as possible to a specified maximum value.
     * @return this value if it's less than or equal to the [maximumValue], otherwise the [maximumValue].
     */
    fun coerceAtMost(value: Long, maximumValue: Long): Long {
        return if (value > maximumValue) maximumValue else value
    }


    /**
     * Ensures that the value of an integer lies in the specified range [minimumValue]..[maximumValue].
     * @return this value if it lies in the range, otherwise [minimumValue] if it's less than [minimumValue] or [maximumValue] if it's greater than [maximumValue].
     * @throws IllegalArgumentException if the [maximumValue] is less than the [minimumValue].
     */
    fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
        // An inverted range throws before any clamping. For example, coerceIn(15, 0, 10) returns
        // 10 and coerceIn(-3, 0, 10) returns 0.
        if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
        if (value < minimumValue) return minimumValue
        if (value > maximumValue) return maximumValue
        return value
    }


    fun downTo(value: Int, to: Int): IntProgression {
        // Counts down by 1, so downTo(5, 1) yields 5, 4, 3, 2, 1. A value below to gives an empty
        // progression.
        return IntProgression.fromClosedRange(value, to, -1)
    }


    fun step(range: IntProgression, step: Int): IntProgression {
        RangeStepChecks.checkStepPositive(step > 0, step)
        // The new step keeps the direction of the original. For example, step(downTo(10, 0), 3)
        // uses -3.
        return IntProgression.fromClosedRange(range.first, range.last, if (range.step > 0) step else -step)
    }


    fun until(value: Int, to: Int): IntRange {
        // to - 1 would wrap to Int.MAX_VALUE at Int.MIN_VALUE, so that case returns EMPTY. For
        // example, until(0, 3) is 0..2.
        return if (to <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(value, to - 1)
    }
}
