/*
 * A bound Android service that hands clients an IVpnService binder and publishes its own lifecycle
 * through a shared LiveData. Each binder call reads the connection checker or traffic handler from
 * VpnManager at the moment of the call and forwards to it. When that holder is null, the call
 * returns a neutral result: null, false or nothing. Status becomes running on bind, stop on unbind
 * and stop-exit on destroy, so observers of status can tell whether a client is bound.
 */
package com.pelsavio.trendvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.pelsavio.trendvpn.IBlockRecord
import com.pelsavio.trendvpn.IVpnService

class VpnUrlChecker: Service() {

    companion object {
        /**
         * Written with setValue, which LiveData allows only on the main thread; the lifecycle
         * callbacks below run there. Code outside the class reads it through the read-only status
         * view.
         */
        internal val _status: MutableLiveData<Int> = MutableLiveData(VpnManager.STATUS_STOP)
        val status: LiveData<Int> = _status
    }

    override fun onBind(intent: Intent): IBinder {
        _status.value = VpnManager.STATUS_RUNNING
        return mBinder
    }

    override fun onUnbind(intent: Intent): Boolean {
        _status.value = VpnManager.STATUS_STOP
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        _status.value = VpnManager.STATUS_STOP_EXIT
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed; no work is
        // started here.
        return START_STICKY
    }

    /**
     * Because each call re-reads the VpnManager fields, a handler installed or cleared there takes
     * effect on the next call without rebinding.
     */
    private val mBinder: IBinder = object : IVpnService.Stub() {
        override fun checkHttpBlockPage(uid: Int, port: Int, url: String, ip: String, headerLen: Int): IBlockRecord? {
            val recorder = VpnManager.mVpnConnectionChecker ?: return null
            // The port is not forwarded, and url is passed into the checker's headerStr parameter.
            return recorder.checkHttpBlockPage(uid, ip, url, headerLen)
        }

        override fun checkConnection(uid: Int, ip: String, port: Int, domain: String, headerLen: Int): Boolean {
            val recorder = VpnManager.mVpnConnectionChecker ?: return false
            return recorder.checkNeedBlockConnection(uid, ip, port, domain, headerLen)
        }

        override fun checkNeedHandleIp(uid: Int, ip: String?): Boolean {
            // A null ip is answered here because the handler's checkNeedHandleIpPkt takes a
            // non-null String.
            if (ip == null) return false
            val handler = VpnManager.mVpnTrafficHandler ?: return false
            return handler.checkNeedHandleIpPkt(uid, ip)
        }

        override fun checkDNSQuery(domain: String): Boolean {
            val handler = VpnManager.mVpnTrafficHandler ?: return false
            return handler.checkNeedBlockDNSQuery(domain)
        }

        override fun handleIpPkt(uid: Int, pkt: ByteArray?, size: Int) {
            if (pkt == null) return
            val handler = VpnManager.mVpnTrafficHandler ?: return
            handler.handleIpPkt(uid, pkt, size)
        }

        override fun handleDnsRequestPkt(pkt: ByteArray?, size: Int) {
            if (pkt == null) return
            val handler = VpnManager.mVpnTrafficHandler ?: return
            handler.handleDnsRequestPkt(pkt, size)
        }

        override fun getPktToWriteTun(): ByteArray? {
            val handler = VpnManager.mVpnTrafficHandler ?: return null
            return handler.getPktToWriteTun()
        }
    }
}
