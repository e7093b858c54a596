/*
 * Declares a three-argument function interface whose invoke returns R.
 */
package functions

interface ThreeArgFunction<P1, P2, P3, R> : Function<R> {
    fun invoke(arg1: P1, arg2: P2, arg3: P3): R
}
