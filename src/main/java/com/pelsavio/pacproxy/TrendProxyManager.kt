/*
 * Public entry to the proxy. getInstance always returns the single TrendProxyManagerImpl object,
 * and the listener and log-level setters return the manager so they can be chained before start.
 */
package com.pelsavio.pacproxy

import android.app.Application
import net.ixletra.callbacks.CodeMapper
import net.ixletra.callbacks.ProxyResolver
import net.ixletra.callbacks.ScanResultHandler

abstract class TrendProxyManager {
    abstract fun start(context: Application, proxyReady: ProxyReadyCallback)
    abstract fun stopIfRunning(context: Application)
    abstract fun setParseUidHandler(parseUidHandler: CodeMapper)
    abstract fun setStateListener(listener: ScanResultHandler): TrendProxyManager
    abstract fun setLogLevel(logLevel: Int): TrendProxyManager
    abstract fun setEventListener(listener: ProxyResolver): TrendProxyManager

    companion object {
        fun getInstance(): TrendProxyManager = TrendProxyManagerImpl
    }
}
