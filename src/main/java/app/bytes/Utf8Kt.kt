/*
 * Wraps private UTF-8 and hex helpers and a byte copy. utf8CodePointCount walks the bytes once,
 * decoding each code point and counting the UTF-16 chars it needs. It stops once endIndex code
 * points are counted, and returns -1 on malformed input or a control character other than \n and
 * \r. hexDigitValue parses one hex digit, and writeByteStringTo appends part of a ByteString's
 * backing array to a Buffer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bytes

import okio.Buffer
import okio.ByteString

internal fun utf8CodePointCount(data: ByteArray, endIndex: Int) = countUtf8CodePoints(data, endIndex)

internal fun hexDigitValue(c: Char) = hexToInt(c)

internal val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

// Returns the number of UTF-16 chars taken by the first endIndex code points,
// or -1 if a malformed sequence or a control character is met before that.
private fun countUtf8CodePoints(bytes: ByteArray, endIndex: Int): Int {
  var charCount = 0
  var codePointCount = 0
  var i = 0
  val size = bytes.size
  // Once endIndex code points are counted, any later bytes are never checked, even when they are
  // malformed.
  while (i < size) {
    val b0 = bytes[i].toInt()
    // Lead bytes are sorted by their signed value: a non-negative byte is ASCII, and arithmetic
    // shifts right by 5, 4 or 3 that give -2 pick out the 110xxxxx, 1110xxxx and 11110xxx lead
    // bytes.
    if (b0 >= 0) {
      // 1-byte codes.

      if (codePointCount++ == endIndex) return charCount
      // Tab (0x09) is an ISO control char, so it yields -1, while \n and \r pass.
      if ((b0 != '\n'.code && b0 != '\r'.code && Character.isISOControl(b0)) || b0 == 0xfffd) return -1

      charCount += if (b0 < 0x10000) 1 else 2
      i++
      while (i < size) {
        val c = bytes[i].toInt()
        if (c < 0) break

        i++

        if (codePointCount++ == endIndex) return charCount
        if ((c != '\n'.code && c != '\r'.code && Character.isISOControl(c)) || c == 0xfffd) return -1

        charCount += if (c < 0x10000) 1 else 2
      }
    } else if (b0 shr 5 == -2) {
      // 2-byte codes.

      if (i + 1 >= size) {
        // A sequence cut off by the end of the array only matters if it is still needed: when
        // endIndex is already reached, the count so far is returned.
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      val b1 = bytes[i + 1].toInt()
      if ((b1 and 0xc0) != 0x80) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      // The xor constant cancels the sign extension and the marker bits: for C3 A9, -87 xor -3904
      // is 0xF69, and xor 0xF80 gives 0xE9 (é).
      val codePoint = b1 xor 0xF80 xor (b0 shl 6)
      // Rejects overlong forms such as C0 80, which decodes to 0.
      if (codePoint < 0x80) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      // The count is compared before it is incremented: for "aé" with endIndex 1, 'a' raises
      // charCount to 1, then é sees count 1 and returns 1.
      if (codePointCount++ == endIndex) return charCount
      if ((codePoint != '\n'.code && codePoint != '\r'.code && Character.isISOControl(codePoint)) || codePoint == 0xfffd) return -1

      charCount += if (codePoint < 0x10000) 1 else 2
      i += 2
    } else if (b0 shr 4 == -2) {
      // 3-byte codes.
      if (i + 2 >= size) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      val b1 = bytes[i + 1].toInt()
      if ((b1 and 0xc0) != 0x80) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      val b2 = bytes[i + 2].toInt()
      if ((b2 and 0xc0) != 0x80) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      // This uses the same xor scheme as the 2-byte case, over three bytes shifted by 12, 6 and 0
      // bits.
      val codePoint = b2 xor 0xFFFE1F80.toInt() xor (b1 shl 6) xor (b0 shl 12)
      // A 3-byte form must encode at least 0x800; anything smaller is overlong.
      if (codePoint < 0x800) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }
      if ((codePoint in 0xd800..0xdfff)) {
        if (codePointCount == endIndex) return charCount
        return ((-1)) // Reject surrogates.
      }

      if (codePointCount++ == endIndex) return charCount
      if ((codePoint != '\n'.code && codePoint != '\r'.code && Character.isISOControl(codePoint)) || codePoint == 0xfffd) return -1

      charCount += if (codePoint < 0x10000) 1 else 2
      i += 3
    } else if (b0 shr 3 == -2) {
      // 4-byte code points.
      if (i + 3 >= size) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      val b1 = bytes[i + 1].toInt()
      if ((b1 and 0xc0) != 0x80) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      val b2 = bytes[i + 2].toInt()
      if ((b2 and 0xc0) != 0x80) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      val b3 = bytes[i + 3].toInt()
      if ((b3 and 0xc0) != 0x80) {
        if (codePointCount == endIndex) return charCount
        return ((-1))
      }

      // This decodes four bytes shifted by 18, 12, 6 and 0 bits, with a constant that clears their
      // sign and marker bits.
      val codePoint = b3 xor 0x381F80 xor (b2 shl 6) xor (b1 shl 12) xor (b0 shl 18)
      if (codePoint > 0x10ffff) {
        if (codePointCount == endIndex) return charCount
        return ((-1)) // Reject code points larger than the Unicode maximum.
      }
      if ((codePoint in 0xd800..0xdfff)) {
        if (codePointCount == endIndex) return charCount
        return ((-1)) // Reject partial surrogates.
      }
      if (codePoint < 0x10000) {
        if (codePointCount == endIndex) return charCount
        return ((-1)) // Reject overlong code points.
      }

      if (codePointCount++ == endIndex) return charCount
      if ((codePoint != '\n'.code && codePoint != '\r'.code && Character.isISOControl(codePoint)) || codePoint == 0xfffd) return -1

      // The check above guarantees at least 0x10000 here, so this always adds 2, one surrogate
      // pair.
      charCount += if (codePoint < 0x10000) 1 else 2
      i += 4
    } else {
      // Continuation bytes (10xxxxxx) and bytes from 0xF8 up cannot start a sequence.
      if (codePointCount == endIndex) return charCount
      return ((-1))
    }
  }

  // Reached when the input has fewer than endIndex code points; the full UTF-16 length is
  // returned.
  return (charCount)
}

/**
 * Copies byteCount bytes from the string's backing array, starting at offset, onto the end of
 * buffer.
 */
internal fun writeByteStringTo(string: ByteString, buffer: Buffer, offset: Int, byteCount: Int) {
  buffer.write(string.data, offset, byteCount)
}

/**
 * Accepts both cases, so 'B' and 'b' both give 11.
 */
private fun hexToInt(c: Char): Int {
  when (c) {
    in '0'..'9' -> return c - '0'
    in 'a'..'f' -> return c - 'a' + 10
    in 'A'..'F' -> return c - 'A' + 10
  }
  // Thrown for any char outside 0-9, a-f and A-F.
  throw IllegalArgumentException("Unexpected hex digit: $c")
}
