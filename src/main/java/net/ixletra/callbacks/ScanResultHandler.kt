/*
 * Callback giving a boolean check and an optional name per code-name pair.
 */
package net.ixletra.callbacks

interface ScanResultHandler {
    fun check(code: Int, name: String): Boolean
    fun resolveName(code: Int, name: String): String?
}
