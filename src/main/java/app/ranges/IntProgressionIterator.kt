package app.ranges

import java.util.NoSuchElementException

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
class IntProgressionIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val finalElement: Int = last
    /**
     * A step that points away from last gives an empty iterator. For example, first 5, last 1,
     * step 1 yields nothing.
     */
    private var hasNextFlag: Boolean = if (step > 0) first <= last else first >= last
    private var next: Int = if (this.hasNextFlag) first else this.finalElement


    override fun hasNext(): Boolean {
        return this.hasNextFlag
    }


    override fun nextInt(): Int {
        val value: Int = this.next
        // Iteration ends only when next equals last exactly, so last must be reachable from first
        // in whole steps. For example, 1, 5, step 2 yields 1, 3, 5. Next never moves past last, so
        // a last of Int.MAX_VALUE does not wrap.
        if (value == this.finalElement) {
            if (!this.hasNextFlag) {
                throw NoSuchElementException()
            }
            this.hasNextFlag = false
        } else {
            this.next += this.step
        }
        return value
    }
}
