/*
 * Holds Wi-Fi security state for the whole process and starts the Wi-Fi check service. One lazily
 * created repository backs both recorders, so GlobalState.context must be set before either
 * recorder or getRepository is first read. init forwards bus events to the caller, and
 * startWifiCheckService posts a refresh before starting the service.
 */
package com.pelsavio.tmmssuite.wifisecurity

import android.content.Context
import android.content.Intent
import callback.WifiCheckCallback
import com.pelsavio.android.base.bus.TmBus
import com.pelsavio.android.base.bus.TmBus2
import com.pelsavio.tmmssuite.wifisecurity.internel.service.WifiCheckService
import event.ScanRefreshEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import app.zenderen.GlobalState
import util.registry.StringRegistry
import wifi.WifiRepository
import wifirecord.TrustedWifiRecorder
import wifirecord.WifiHistoryRecorder
import wifirecord.WifiStateHolder
import wifistate.WifiStateProvider
import app.wifi.NetworkUtils
import wifiutil.WifiRepositoryFactory
import java.util.concurrent.atomic.AtomicBoolean

object WifiCheckManager {
    private val wifiStateHolder = WifiStateHolder()
    private val repositoryLazy = lazy { WifiRepositoryFactory.create(GlobalState.context!!) }

    val recorder = StringRegistry()

    val trustedWifiRecorder: Lazy<TrustedWifiRecorder> =
        lazy { TrustedWifiRecorder(getRepository()) }

    val wifiHistoryRecorder: Lazy<WifiHistoryRecorder> =
        lazy { WifiHistoryRecorder(getRepository()) }

    val serviceRunning = AtomicBoolean(false)

    @JvmStatic
    fun getWifiStateHolder(): WifiStateProvider {
        return wifiStateHolder
    }

    @JvmStatic
    fun init(context: Context, action: (WifiCheckCallback) -> Unit) {
        // Each call launches another collector, so calling init twice hands each event to both
        // actions.
        TmBus2.getInstance().let { bus ->
            bus.scope.launch(Job() + Dispatchers.Main) {
                bus.events.filter {
                    // Exact class match, so subclasses of WifiCheckCallback are dropped.
                    it::class.java == WifiCheckCallback::class.java
                }.cancellable().collectLatest {
                    action(it as WifiCheckCallback)
                }
            }
        }
    }

    @JvmStatic
    fun isProtectionEnabled(context: Context): Boolean {
        return NetworkUtils.isWifiSecure(context)
    }

    @JvmStatic
    fun setServiceRunning(isRunning: Boolean) {
        serviceRunning.set(isRunning)
    }

    @JvmStatic
    fun startWifiCheckService(context: Context) {
        // The refresh goes to both buses, so listeners on either one receive it.
        TmBus.default.post(ScanRefreshEvent())
        TmBus2.getInstance().post(event = ScanRefreshEvent())

        // The flag is set before startService, so it already reads true while the service is still
        // starting.
        serviceRunning.set(true)
        context.startService(Intent(context, WifiCheckService::class.java))
    }

    fun getRepository(): WifiRepository {
        return repositoryLazy.value
    }
}
