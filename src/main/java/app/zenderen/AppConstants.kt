/*
 * Holds millisecond time spans, two package-name strings, and a close helper that prints instead
 * of throwing.
 */
package app.zenderen

import java.io.Closeable

object AppConstants {
    const val SECOND_MS = 1000L
    const val MINUTE_MS = 60 * SECOND_MS
    const val HOUR_MS = 60 * MINUTE_MS
    /**
     * One day works out to 86,400,000 ms.
     */
    const val DAY_MS = 24 * HOUR_MS

    const val VENDOR_PACKAGE = "com.pelsavio"
    const val VPN_PACKAGE = "com.tm.vpn"

    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
