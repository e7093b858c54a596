/*
 * Provides an internal shorthand that builds a Kotlin Pair from two values.
 */
package app.util.kotlin

internal fun <A, B> pairOf(first: A, second: B): Pair<A, B> = Pair(first, second)
