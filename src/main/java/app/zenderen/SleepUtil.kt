/*
 * Sleeps the calling thread, printing rather than rethrowing interruption or other exceptions.
 */
package app.zenderen

object SleepUtil {
    @JvmStatic
    fun sleep(ms: Int) {
        try {
            Thread.sleep(ms.toLong())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
