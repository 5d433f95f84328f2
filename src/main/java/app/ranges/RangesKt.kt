/*
 * A set of pass-through functions with no logic of their own: each one calls the RangesCoercionKt
 * function of the same name and returns its result. Checks and exceptions therefore come from
 * there; for example, coerceIn throws IllegalArgumentException when the minimum exceeds the
 * maximum.
 */
package app.ranges

object RangesKt {
    fun coerceAtLeast(value: Int, minimumValue: Int): Int {
        return RangesCoercionKt.coerceAtLeast(value, minimumValue)
    }


    fun coerceAtLeast(value: Long, minimumValue: Long): Long {
        return RangesCoercionKt.coerceAtLeast(value, minimumValue)
    }


    fun coerceAtMost(value: Int, maximumValue: Int): Int {
        return RangesCoercionKt.coerceAtMost(value, maximumValue)
    }


    fun coerceAtMost(value: Long, maximumValue: Long): Long {
        return RangesCoercionKt.coerceAtMost(value, maximumValue)
    }


    fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
        return RangesCoercionKt.coerceIn(value, minimumValue, maximumValue)
    }


    fun downTo(value: Int, to: Int): IntProgression {
        return RangesCoercionKt.downTo(value, to)
    }


    /**
     * Throws if step is not positive; the progression keeps its direction, so a falling
     * progression given step 2 is rebuilt with step -2.
     */
    fun step(range: IntProgression, step: Int): IntProgression {
        return RangesCoercionKt.step(range, step)
    }


    /**
     * An upper bound of Int.MIN_VALUE gives EMPTY, since to - 1 would overflow; otherwise until(0,
     * 3) returns 0..2.
     */
    fun until(value: Int, to: Int): IntRange {
        return RangesCoercionKt.until(value, to)
    }
}
