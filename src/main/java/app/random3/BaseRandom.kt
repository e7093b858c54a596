/*
 * Adapts a java.util.Random supplied by subclasses to Kotlin's Random, delegating each call to it.
 */
package app.random3

internal abstract class BaseRandom : kotlin.random.Random() {
  abstract val random: java.util.Random

  /**
   * Keeps the top bitCount bits: bitCount 8 shifts right 24, giving 0..255; bitCount 0 yields 0
   * through the mask.
   */
  override fun nextBits(bitCount: Int): Int = random.nextInt().takeUpperBits(bitCount)

  override fun nextBoolean(): Boolean = random.nextBoolean()

  override fun nextBytes(array: ByteArray): ByteArray {
    random.nextBytes(array)
    return array
  }

  override fun nextDouble(): Double = random.nextDouble()

  override fun nextFloat(): Float = random.nextFloat()

  override fun nextInt(): Int = random.nextInt()

  override fun nextInt(until: Int): Int = random.nextInt(until)

  override fun nextLong(): Long = random.nextLong()
}
