package app.random3

/**
 * Index of the highest set bit of this [Int] (floor of its base-2 logarithm).
 */
internal val Int.takeHighestOneBit: Int get() = 31 - Integer.numberOfLeadingZeros(this)

/**
 * (-bitCount) shr 31 is all ones for bitCount > 0 and zero for 0, so bitCount 0 yields 0. Example:
 * 0xF0000000.takeUpperBits(4) = 15.
 */
internal fun Int.takeUpperBits(bitCount: Int): Int =
    (this ushr (32 - bitCount)) and (-bitCount).shr(31)

internal fun rangeErrorMessage(from: Any, until: Any): String {
  return "Random range is empty: [$from, $until)."
}

/**
 * Equal bounds count as empty; require throws IllegalArgumentException.
 */
internal fun Double.checkRangeBounds(until: Double) {
  require(until > this) { rangeErrorMessage(this, until) }
}

internal fun Int.checkRangeBounds(until: Int) {
  require(until > this) { rangeErrorMessage(this, until) }
}

internal fun Long.checkRangeBounds(until: Long) {
  require(until > this) { rangeErrorMessage(this, until) }
}
