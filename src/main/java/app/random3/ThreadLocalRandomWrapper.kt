package app.random3

/**
 * A [Random] implementation backed by a thread-local JDK [java.util.Random].
 */
internal class ThreadLocalRandomWrapper : BaseRandom() {
  override val random: java.util.Random get() = implStorage.get()

  /**
   * Each thread lazily gets its own java.util.Random on its first access.
   */
  private val implStorage = object : ThreadLocal<java.util.Random>() {
    override fun initialValue(): java.util.Random = java.util.Random()
  }
}
