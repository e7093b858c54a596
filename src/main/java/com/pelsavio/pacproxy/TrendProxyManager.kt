package com.pelsavio.pacproxy

import android.app.Application
import listener.EventListener
import listener.ScanDao
import listener.ScanSettings

/**
 * Setters that return the manager allow chained configuration before start.
 */
abstract class TrendProxyManager {
    abstract fun start(context: Application, proxyReady: ProxyReadyCallback)
    abstract fun stopIfRunning(context: Application)
    abstract fun setParseUidHandler(parseUidHandler: ScanSettings)
    abstract fun setStateListener(listener: ScanDao): TrendProxyManager
    abstract fun setLogLevel(logLevel: Int): TrendProxyManager
    abstract fun setEventListener(listener: EventListener): TrendProxyManager

    companion object {
        /**
         * Always the same process-wide singleton.
         */
        fun getInstance(): TrendProxyManager = TrendProxyManagerImpl
    }
}
