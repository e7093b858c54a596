/*
 * Declares a no-argument function interface whose invoke returns R.
 */
package functions

interface ZeroArgFunction<R> : Function<R> {
    fun invoke(): R
}
