/*
 * Android service that runs a local proxy and exposes start, stop, running-state and port queries
 * through a bound IProxyManager. On creation it binds to UrlCheckService, whose binder the proxy's
 * URL filter and request matcher receive at start, and it registers a UID lookup with
 * TrendProxyManager. Binding reads the log level and host-resolution flag that the next start
 * uses. Start retries on higher ports while the chosen one is in use; stop and destroy abort the
 * server and clear the handle.
 */
package com.pelsavio.pacproxy.services

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import app.config.ProxyServerHandle
import app.netproxy.AddressUtils
import bootstrap.ProxyFactory
import net.ixletra.callbacks.CodeMapper
import com.pelsavio.pacproxy.IProxyManager
import com.pelsavio.pacproxy.IUrlChecker
import com.pelsavio.pacproxy.TrendProxyManager
import com.pelsavio.pacproxy.core.PacProxyHandler
import com.pelsavio.pacproxy.core.UrlHandler
import com.pelsavio.trendvpn.core.ContentShieldService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress

class TrendProxyService : Service() {
    private var proxyServer: ProxyServerHandle? = null
    private var proxyBinder: IUrlChecker? = null
    /**
     * First port tried; doStart raises it by one for each busy bind, and the field keeps the last
     * value across later starts.
     */
    private var port = 8090
    private var connection: ServiceConnection? = null

    private var logLevel = 4
    /**
     * When true the proxy uses the factory's default host resolution; when false it gets
     * HostResolver.
     */
    private var ipv6Prior = true

    private fun bindUrlCheckService() {
        connection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                // Until this fires proxyBinder is null, and a doStart before then passes null to
                // UrlHandler and PacProxyHandler.
                proxyBinder = IUrlChecker.UrlCheckerStub.asInterface(iBinder)
            }

            override fun onServiceDisconnected(componentName: ComponentName) {}
        }
        val intent = Intent(this, UrlCheckService::class.java)
        bindService(intent, connection!!, BIND_AUTO_CREATE)
    }

    private fun doStart(): Boolean {
        // Blocks the caller until a server is set or a failure other than a busy port reaches
        // break.
        runBlocking(Dispatchers.IO) {
            while (proxyServer == null) {
                try {
                    proxyServer = if (ipv6Prior) ProxyFactory.getInstance()
                            .withLogLevel(logLevel)
                            .withPort(port)
                            .withFilterFactory(UrlHandler(baseContext, proxyBinder))
                            .withRequestMatcher(PacProxyHandler(baseContext, proxyBinder))
                            .start()
                    else ProxyFactory.getInstance()
                            .withLogLevel(logLevel)
                            .withPort(port)
                            .withFilterFactory(UrlHandler(baseContext, proxyBinder))
                            .withRequestMatcher(PacProxyHandler(baseContext, proxyBinder))
                            .withHostResolver(HostResolver())
                            .start()
                    // proxyServer is now set, so the while condition ends the loop.
                    continue
                } catch (e: RuntimeException) {
                    if (e.cause is BindException) {
                        val be = e.cause as BindException
                        // Only this exact message counts as a busy port: with 8090 taken the next
                        // try uses 8091; other bind errors are logged and stop the loop.
                        if (be.message == "Address already in use") {
                            port++
                            continue
                        } else Log.e("TrendProxyService", "doStart: ", e)
                    } else Log.e("TrendProxyService", "doStart: ", e)
                } catch (e: Exception) {
                    // any other failure ends the retry loop
                }
                // Logged RuntimeExceptions also land here, leaving proxyServer null so doStart
                // returns false.
                break
            }
        }

        // Running is judged by the server reporting a listen address, as isRunning and getPort
        // also do.
        return null != proxyServer?.getListenAddress()
    }

    private fun doStop(): Boolean {
        // Returns false without aborting when no server reports a listen address.
        if (null == proxyServer?.getListenAddress()) return false
        proxyServer?.abort()
        proxyServer = null
        return true
    }

    class UidResolver : CodeMapper {
        override fun mapCode(localPort: Int): Int {
            return try {
                if (ContentShieldService.instance != null)
                    // Gives -1 when the shield service has no instance or the native lookup
                    // throws.
                    ContentShieldService.instance?.jni_get_uid_by_local_port(localPort) ?: -1
                else -1
            } catch (e: Exception) {
                -1
            }
        }
    }

    class HostResolver : app.config.HostResolver {
        override fun resolve(host: String, port: Int): InetSocketAddress {
            // Tries AddressUtils first and falls back to a plain InetAddress lookup when it
            // returns null.
            return AddressUtils.resolveAddress(host, 1)?.let { InetSocketAddress(it, port) }
                    ?: InetSocketAddress(InetAddress.getByName(host), port)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // These settings take effect only at the next doStart; defaults are 4 and true.
        logLevel = intent.getIntExtra("extra_log_level", 4)
        ipv6Prior = intent.getBooleanExtra("extra_ipv6_prior", true)
        return object : IProxyManager.ProxyManagerStub() {
            override fun start(): Boolean {
                return doStart()
            }

            override fun stop(): Boolean {
                return doStop()
            }

            override fun isRunning(): Boolean {
                return null != proxyServer?.getListenAddress()
            }

            override fun getPort(): Int {
                return proxyServer?.getListenAddress()?.port ?: -1
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        bindUrlCheckService()
        TrendProxyManager.getInstance().setParseUidHandler(UidResolver())
    }

    override fun onDestroy() {
        super.onDestroy()
        proxyServer?.abort()
        proxyServer = null
        connection?.let { unbindService(it) }
    }
}
