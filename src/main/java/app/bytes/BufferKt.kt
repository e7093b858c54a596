@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bytes

import okio.Buffer
import okio.Options
import okio.Segment
import okio.asUtf8ToByteArray
import java.io.EOFException

internal val HEX_DIGITS_BYTES: ByteArray = "0123456789abcdef".asUtf8ToByteArray()

/**
 * limit is the index of the '\n' ending the line, and a '\r' just before it is dropped too. For
 * "ab\r\n" with limit 3 this returns "ab" and consumes 4 bytes. With limit 0 it returns "" and
 * skips 1 byte.
 */
@Throws(EOFException::class)
internal fun Buffer.readUtf8LineLimited(limit: Long): String {
    return if (limit > 0 && get(limit - 1) == '\r'.code.toByte()) {
        // Read everything until '\r\n', then skip the '\r\n'.
        readUtf8(limit - 1).also { skip(2L) }
    } else {
        // Read everything until '\n', then skip the '\n'.
        readUtf8(limit).also { skip(1L) }
    }
}

/**
 * Returns the option index stored at a trie leaf, else the last prefix index recorded on the way
 * (-1 if none). With selectTruncated, an empty buffer or running out of bytes before a leaf gives
 * -2.
 */
internal fun Buffer.select(
    options: Options,
    selectTruncated: Boolean = false
): Int {
    val head = this.head ?: return if (selectTruncated) -2 else -1

    var s: Segment? = head
    var buffer = head.data
    var pos = head.pos
    var limit = head.limit

    val trie = options.trie
    var triePos = 0

    var prefixIndex = -1

    navigateTrie@
    while (true) {
        // Each trie node starts with two ints: a scan/select header and the option index of a
        // prefix ending here (-1 when none).
        val scanOrSelect = trie[triePos++]
        val possiblePrefixIndex = trie[triePos++]
        if (possiblePrefixIndex != -1) {
            prefixIndex = possiblePrefixIndex
        }

        if (s == null) break

        val nextStep: Int

        // A negative header -n means n bytes must match in order. A non-negative n means one byte
        // chosen from n, followed by n next-step values.
        if (scanOrSelect < 0) {
            // Scan nodes match a sequence of bytes against the byte string.

            val scanByteCount = -1 * scanOrSelect
            val trieLimit = triePos + scanByteCount
            while (true) {
                val byte = buffer[pos++].toInt() and 0xff
                if (byte != trie[triePos++]) return prefixIndex // Fast path: mismatch.
                val scanComplete = triePos == trieLimit

                // Fast path: if we've reached the end of a buffer, flip to the next one.
                if (pos == limit) {
                    // Segments form a ring, so getting back to head means every buffered byte has
                    // been read.
                    s = s!!.next!!
                    pos = s.pos
                    buffer = s.data
                    limit = s.limit
                    if (s === head) {
                        if (!scanComplete) break@navigateTrie // We were exhausted before the scan completed.
                        s = null // We were exhausted at the end of the scan.
                    }
                }

                if (scanComplete) {
                    nextStep = trie[triePos]
                    break
                }
            }
        } else {
            // Select nodes match one byte out of a set of choices.

            val byte = buffer[pos++].toInt() and 0xff
            val selectLimit = triePos + scanOrSelect
            while (true) {
                if (triePos == selectLimit) return prefixIndex // No matching choice. Return possible prefix.
                if (byte == trie[triePos]) break // Fast path: match in an alternative.

                triePos++
            }

            nextStep = trie[triePos + scanOrSelect]

            if (pos == limit) {
                s = s!!.next!!
                pos = s.pos
                buffer = s.data
                limit = s.limit
                if (s === head) {
                    s = null // No more segments! The next trie node will be our last.
                }
            }
        }

        // Non-negative steps are option indexes. Negative ones are the negated trie offset of the
        // next node.
        if (nextStep >= 0) return nextStep // Fast path: next step is a leaf.

        triePos = -nextStep // Fast path: next step is another node.
    }

    return if (selectTruncated) -2 else prefixIndex
}
