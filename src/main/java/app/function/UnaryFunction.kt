/*
 * Declares a callable interface taking one typed argument and returning R.
 */
package app.function

interface UnaryFunction<P1, R> : Function<R> {

    operator fun invoke(arg: P1): R
}
