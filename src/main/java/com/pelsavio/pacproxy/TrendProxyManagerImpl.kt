/*
 * Drives a proxy that runs inside a bound TrendProxyService, from one app-wide object. start moves
 * to an IO coroutine, where startService binds the service from the main process and polls until
 * onServiceConnected supplies the IPC handle. It then calls updateProxyState to ask the service to
 * start, and the port goes to the caller's callback. proxyService and appContext are shared
 * between these paths, so updateProxyState does nothing until startService has run and the
 * connection is up. Proxy status is published through statusData on the main thread.
 */
package com.pelsavio.pacproxy

import android.annotation.SuppressLint
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.netproxy.ProcessNameResolver
import com.pelsavio.pacproxy.exception.ProxyStartException
import com.pelsavio.pacproxy.pacparse.PacParser
import com.pelsavio.pacproxy.services.TrendProxyService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.ixletra.callbacks.CodeMapper
import net.ixletra.callbacks.ProxyResolver
import net.ixletra.callbacks.ScanResultHandler

@SuppressLint("StaticFieldLeak")
internal object TrendProxyManagerImpl : TrendProxyManager(), ServiceConnection {
    var stateListener: ScanResultHandler? = null
        private set
    var eventListener: ProxyResolver? = null
        private set
    private var proxyService: IProxyManager? = null
    private var appContext: Context? = null
    var parseUidHandler: CodeMapper? = null
        private set
    var pacParser: PacParser? = null
        private set
    private var proxyReadyCallback: ProxyReadyCallback? = null
    /**
     * Copied into the service intent, so setLogLevel must be called before start to take effect.
     */
    private var logLevel = 5
    private var ipv6Prior: Boolean = true
    private var pacUrl: String = ""
    private val statusData = MutableLiveData<ProxyStatus>(ProxyStatus.OFF)
    private var statusLiveData: LiveData<ProxyStatus> = statusData

    override fun setParseUidHandler(parseUidHandler: CodeMapper) {
        this.parseUidHandler = parseUidHandler
    }

    @SuppressLint("CheckResult")
    override fun start(context: Application, proxyReady: ProxyReadyCallback) {
        proxyReadyCallback = proxyReady
        // Binding and polling sleep, so they run off the main thread; any exception, including the
        // connect timeout, reaches the callback as onResult(null, e).
        GlobalScope.launch(Dispatchers.IO) {
            try {
                startService(context)
                // startService throws unless proxyService is set, so this normally reports the
                // service's port.
                proxyService?.let {
                    proxyReady.onResult(it.port, null)
                }
            } catch (e: Exception) {
                proxyReady.onResult(null, e)
            }
        }
    }


    override fun stopIfRunning(context: Application) {
        // Stops the proxy only when the service reports itself running.
        updateProxyState(false)
    }

    override fun setStateListener(listener: ScanResultHandler): TrendProxyManager {
        this.stateListener = listener
        return this
    }

    override fun setLogLevel(logLevel: Int): TrendProxyManager {
        this.logLevel = logLevel
        return this
    }

    override fun setEventListener(listener: ProxyResolver): TrendProxyManager {
        this.eventListener = listener
        return this
    }


    fun updateProxyState(shouldRun: Boolean) {
        if (appContext == null) return
        // Together these guards make the call a no-op outside the main process or before binding
        // completes.
        if (!ProcessNameResolver.isMainProcess(appContext!!)) return
        if (proxyService == null) return
        var isRunning = false
        try {
            if (proxyService != null) {
                isRunning = proxyService?.isRunning ?: false
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        if (shouldRun && !isRunning) {
            startProxy()
        }
        if (!shouldRun && isRunning) {
            stopProxy()
        }
    }

    @Throws(ProxyStartException::class, InterruptedException::class)
    fun startService(context: Application) {
        this.appContext = context
        // In other processes nothing is bound, so proxyService stays null and the loop below ends
        // in ProxyStartException.
        if (ProcessNameResolver.isMainProcess(context)) {
            val serviceIntent = Intent(context, TrendProxyService::class.java)
            serviceIntent.putExtra("extra_log_level", logLevel)
            serviceIntent.putExtra("extra_ipv6_prior", ipv6Prior)
            context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
        }
        if (pacUrl.isNotEmpty()) {
            pacParser = PacParser(context, pacUrl)
        }
        // wait for the service connection, up to about 100 polls of 100 ms
        var index = 0
        // Connection callbacks arrive on the main thread and set proxyService while this IO thread
        // sleeps; the check fails on the 101st poll, about 10.1 s in.
        while (proxyService == null) {
            Thread.sleep(100)
            Log.i("TrendProxyManagerImpl", "start: proxy")
            if (++index > 100) {
                throw ProxyStartException("Start proxy failed, Ipc Connect err")
            }
        }
        updateProxyState(true)
    }


    fun startProxy() {
        var isOk = false
        try {
            // A null service, a false result or a RemoteException leaves isOk false, which is
            // published as ERR.
            isOk = proxyService?.start() ?: false
        } catch (e: RemoteException) {
            e.printStackTrace()
        } finally {
            // LiveData.value may only be set on the main thread, so the update is posted;
            // observers see the new status after this method has returned.
            GlobalScope.launch(Dispatchers.Main) {
                statusData.value = if (isOk) ProxyStatus.ON else ProxyStatus.ERR
            }
        }
    }

    override fun onServiceConnected(cn: ComponentName, binder: IBinder) {
        if (!ProcessNameResolver.isMainProcess(appContext!!)) return
        // asInterface wraps the binder as the IProxyManager used by every later start, stop and
        // isRunning call.
        proxyService = IProxyManager.ProxyManagerStub.asInterface(binder)
    }

    override fun onServiceDisconnected(cn: ComponentName) {
        if (!ProcessNameResolver.isMainProcess(appContext!!)) return
        // Clearing the handle makes updateProxyState a no-op until the service connects again.
        proxyService = null
    }


    fun stopProxy() {
        try {
            proxyService?.stop()
        } catch (e: RemoteException) {
            e.printStackTrace()
        } finally {
            // Published as OFF whether or not the remote stop succeeded.
            GlobalScope.launch(Dispatchers.Main) {
                statusData.value = ProxyStatus.OFF
            }
        }
    }
}
