package app.ranges

object RangeStepChecks {
    /**
     * Check if step is positive
     * @param isPositive Whether the step is positive or not
     * @param step Step value
     */
    fun checkStepPositive(isPositive: Boolean, step: Number) {
        // The caller decides positivity. step is used only in the message.
        if (!isPositive) {
            throw IllegalArgumentException("Step must be positive, was: $step.")
        }
    }
}
