/*
 * Wraps a Throwable in Kotlin's internal Result.Failure and rethrows it when a value holds one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util.kotlin

object FailureChecker {
    public fun createFailure(exception: Throwable): Any = Result.Failure(exception)

    public fun throwOnFailure(result: Any?) {
        if (result is Result.Failure) {
            throw result.exception
        }
    }
}
