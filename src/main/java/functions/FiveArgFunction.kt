/*
 * Declares a five-argument function interface whose invoke returns R.
 */
package functions

interface FiveArgFunction<P1, P2, P3, P4, P5, R> : Function<R> {
    fun invoke(arg1: P1, arg2: P2, arg3: P3, arg4: P4, arg5: P5): R
}
