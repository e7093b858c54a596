/*
 * Supplies an SSL engine; the return type allows null.
 */
package app.config

import javax.net.ssl.SSLEngine

interface SslEngineSource {
    fun getSslEngine(): SSLEngine?
}
