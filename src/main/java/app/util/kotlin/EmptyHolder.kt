/*
 * Declares an internal singleton with no members, usable as a marker value.
 */
package app.util.kotlin

internal object EmptyHolder
