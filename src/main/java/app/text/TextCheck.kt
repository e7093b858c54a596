/*
 * Guesses whether a buffer holds text by decoding up to 16 code points from a copy of its first 64
 * bytes and rejecting any control character that is not whitespace.
 */
package app.text

import okio.Buffer
import kotlin.ranges.coerceAtMost

import java.io.EOFException

fun Buffer.isProbablyText(): Boolean {
    try {
        val prefix = Buffer()
        val byteCount = size.coerceAtMost(64)
        copyTo(prefix, 0, byteCount)
        repeat(16) {
            if (prefix.exhausted()) {
                return true
            }
            val codePoint = prefix.readUtf8CodePoint()
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
        }
        return true
    } catch (_: EOFException) {
        // A multi-byte code point cut off at the end of the copied prefix also counts as not text.
        return false
    }
}
