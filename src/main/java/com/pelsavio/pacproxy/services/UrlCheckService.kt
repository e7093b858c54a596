/*
 * Bound service whose IUrlChecker binder answers bypass, proxy-name, proxy-info and header queries
 * for the proxy. The binder is built from TrendProxyManagerImpl's listeners and PAC parser as they
 * are at bind time, and its queries yield false or null when their backing object is null.
 */
package com.pelsavio.pacproxy.services

import android.app.Service
import android.content.Intent
import android.net.ProxyInfo
import android.os.IBinder
import android.util.Log
import net.ixletra.callbacks.ProxyResolver
import net.ixletra.callbacks.ScanResultHandler
import com.pelsavio.pacproxy.IUrlChecker
import com.pelsavio.pacproxy.TrendProxyManagerImpl
import com.pelsavio.pacproxy.pacparse.PacParser
import java.net.URI

class UrlCheckService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        val urlResolver = TrendProxyManagerImpl.stateListener
        val proxyInfoProvider = TrendProxyManagerImpl.eventListener
        val pacParser = TrendProxyManagerImpl.pacParser
        return UrlCheckBinder(urlResolver, pacParser, proxyInfoProvider)
    }

    class UrlCheckBinder(
        private val resolver: ScanResultHandler?,
        private val pacParser: PacParser?,
        private val provider: ProxyResolver?
    ) :
        IUrlChecker.UrlCheckerStub() {
        override fun shouldBypass(uid: Int, domain: String): Boolean {
            return try {
                resolver?.check(uid, domain) ?: false
            } catch (e: Exception) {
                Log.e("UrlCheckService", "checkHttpsNeedBlock: ", e)
                false
            }
        }

        override fun lookupProxy(uid: Int, domain: String): String? {
            return try {
                resolver?.resolveName(uid, domain)
            } catch (e: Exception) {
                Log.e("UrlCheckService", "checkHttpNeedRedirectUrl: ", e)
                null
            }
        }

        override fun getProxyInfo(uid: Int, domain: String): ProxyInfo? {
            try {
                pacParser?.let { pacParser1 ->
                    val eventListener1 = provider
                    // Strips a port, so host:443 gives host; this is the fallback when URI finds
                    // no host, as it does for such scheme-less input.
                    val address: String = if (domain.contains(":")) {
                        domain.substring(0, domain.indexOf(":"))
                    } else {
                        domain
                    }

                    val fqdn: String = pacParser1.getRedirectResult(domain, URI(domain).host?:address)
                    // Only a PROXY answer is used: PROXY gw:3128; DIRECT becomes gw:3128, then
                    // host gw and port 3128. Any other answer falls through to the provider below.
                    if (fqdn.isNotEmpty() && "DIRECT" != fqdn && fqdn.length > 6 && fqdn.startsWith("PROXY ")) {
                        fqdn.substring(6).split(";")[0].trim().split(":").also { info ->
                            if (info.size == 2) {
                                // The provider's answer for the proxy host wins, and a direct
                                // ProxyInfo is built only when it yields null. A first entry
                                // without exactly one colon returns null with no provider
                                // fallback.
                                return eventListener1?.resolveProxy(uid, info[0]) ?: ProxyInfo.buildDirectProxy(
                                    info[0], info[1].split(";")[0].toInt()
                                )
                            } else return null
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions, including URI syntax errors and a non-numeric port, fall through to
                // the provider lookup below.
                Log.e("UrlCheckService", "checkNeedRedirct: ", e)
            }

            provider?.resolveProxy(uid, domain).apply {
                return this
            }
        }

        override fun getHeaders(): Map<Any, Any>? {
            return provider?.headers
        }
    }
}
