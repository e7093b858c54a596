package app.random3

/**
 * Builds a double in [0, 1) from two parts of random bits.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun nextDoubleFromBits(high26: Int, low27: Int): Double {
  // The divisor equals 2^53; for example, high26 = 1 and low27 = 0 gives 2^27 / 2^53 = 2^-26.
  return ((high26.toLong() shl 27) + low27) / 9.007199254740992E15
}
