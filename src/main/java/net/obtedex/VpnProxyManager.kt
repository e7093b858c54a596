package net.obtedex

import android.app.Application
import app.about.AppInfo
import app.dorvalor.vpn.ProxyChainHandler
import app.dorvalor.vpn.ProxyConChecker
import com.pelsavio.pacproxy.ProxyReadyCallback
import com.pelsavio.pacproxy.TrendProxyManager

/**
 * Starts and stops the local URL-check proxy the VPN points apps at: the VPN's URL verdicts
 * (ProxyConChecker) and the SWG routing (ProxyChainHandler) answer its checks.
 */
object VpnProxyManager {
    private val conChecker = ProxyConChecker()
    private val chainHandler = ProxyChainHandler()

    /** The callback gets the port the proxy listens on, or the error. */
    fun startProxy(callback: ProxyReadyCallback) {
        TrendProxyManager.getInstance()
            .setStateListener(conChecker)
            .setEventListener(chainHandler)
            .start(AppInfo.appContext.applicationContext as Application, callback)
    }

    fun stopProxy() {
        TrendProxyManager.getInstance().stopIfRunning(AppInfo.appContext.applicationContext as Application)
    }
}
