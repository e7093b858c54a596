/*
 * One-argument function interface; EngineManager.reload reports its start result through it.
 */
package functions

interface Callback<P1, R> : Function<R> {
    fun invoke(arg1: P1): R
}
