/*
 * Two-argument function interface; its invoke is an ordinary non-suspending method.
 */
package functions

interface SuspendFunction2<P1, P2, R> : Function<R> {
    fun invoke(arg1: P1, arg2: P2): R
}
