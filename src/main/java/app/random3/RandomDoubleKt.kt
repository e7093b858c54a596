package app.random3

/**
 * Builds a double in [0, 1) from two parts of random bits.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun nextDoubleFromBits(high27: Int, low26: Int): Double {
  // The divisor equals 2^53; for example, high27 = 1 and low26 = 0 gives 2^27 / 2^53 = 2^-26.
  return ((high27.toLong() shl 27) + low26) / 9.007199254740992E15
}
