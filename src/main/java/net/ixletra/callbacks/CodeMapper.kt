/*
 * Callback contract that maps one integer code to another.
 */
package net.ixletra.callbacks

interface CodeMapper {
    fun mapCode(code: Int): Int
}
