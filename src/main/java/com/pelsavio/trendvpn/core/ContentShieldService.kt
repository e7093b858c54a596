/*
 * Runs an Android VPN whose tunnel is driven by native code through the `jni_` functions, while
 * each allow or block decision is delegated to an `IVpnService` bound from another package.
 * `onStartCommand` reads the configuration from intent extras, then `startConnectionAndJni` binds
 * that service, builds the tunnel through `VpnBuilderHelper` and starts native processing. The
 * private check and handle methods forward questions to the bound proxy. `mCache` and `mSocketUrl`
 * carry results from the method that starts a check (`onTryConnect`, `onHttpRequest`) to the one
 * that needs the answer (`checkConnection`, `checkHttpBlockPage`). A timer rebuilds the tunnel
 * when the lockdown mode changes, and a coroutine loop writes packets supplied by the proxy back
 * into the tunnel.
 */
package com.pelsavio.trendvpn.core

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import android.util.LruCache
import android.util.SparseArray
import com.pelsavio.trendvpn.IBlockRecord
import com.pelsavio.trendvpn.IVpnService
import com.pelsavio.trendvpn.util.Http
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val DNS_OVER_TLS_PORT = 853
private const val CHECK_TIME_THRESHOLD = 16 * 1000

/**
 * Destination addresses matched by exact string. When mNeedBlockDNSOverTlsOrHttps is on, a checked
 * app's connection to one of them on an HTTP or HTTPS port is treated as DNS over HTTPS.
 */
internal val PUBLIC_HTTP_DNS = listOf("8.8.8.8", "8.8.4.4", "9.9.9.9", "1.1.1.1", "4.2.2.1", "4.2.2.2")

/**
 * Content shield vpn service implementation
 */
class ContentShieldService : VpnService() {

    // Sent as its ordinal in EXTRA_ACTION, and `onStartCommand` maps ints back through `values()`.
    // Reordering the constants changes what callers' numbers mean; 0 (ACTION_STOP) is also the
    // default.
    enum class ServiceAction {
        ACTION_STOP,
        ACTION_START,
        ACTION_ALWAYS_ON_PREPARE
    }

    // SupervisorJob keeps one failed check from cancelling the other coroutines. With no
    // dispatcher given, plain launches run on Dispatchers.Default. The scope is cancelled in
    // `onDestroy`.
    val scope = CoroutineScope(SupervisorJob())

    private var mSessionName: String? = null
    private var mPkgName: String? = null
    private var mActivityName: String? = null
    private var mApps: ArrayList<String>? = null
    private var mDns: List<String>? = null
    private var mTunFd: ParcelFileDescriptor? = null
    private var mProxy: String? = null
    // Keeps the write-back loop running and lets `checkNeedHandleIp` ask the proxy at all.
    private var mNeedHandleTraffic = false
    private var mUseSystemApiOnQ = true
    private var mLogLevel = 5
    private var mAutoSwitchMode = false
    // The lockdown state the current tunnel was built for. It is compared with `isLockdownEnabled`
    // to spot changes. While true, the builder applies no per-app list and `needToCheckApp` limits
    // checks to `sAppsUid`.
    private var mPreparedLockdown = false
    private var mSupportIPV6: Boolean? = null
    private var mTunIP: String? = null
    private var mNeedBlockDNSOverTlsOrHttps = false

    // Null until `onServiceConnected` runs and again after `stopConnectionAndJni`. Every callback
    // tolerates null, either by returning a default or by catching the exception.
    private var mServiceProxy: IVpnService? = null

    private var mConnection: ServiceConnection? = null

    private var mAllow = true

    // The no-argument Handler uses the looper of the constructing thread, the main thread for a
    // service. The mode checker's tunnel rebuild therefore runs there rather than on the Timer
    // thread.
    private val mHandler = Handler()
    private var mModeCheckTimer: Timer? = null
    private var mHttpPorts = intArrayOf(80)
    private var mHttpsPorts = intArrayOf(443)
    // Maps a native socket number to the URL that `onHttpRequest` built for it.
    // `checkHttpBlockPage` reads the entry once and removes it.
    private val mSocketUrl = SparseArray<String>();
    // Sixteen fixed threads for `onTryConnect` checks. The queue is unbounded, so tasks are never
    // rejected while the executor is open. The executor is closed in `onDestroy`.
    private val mDispatcher: ExecutorCoroutineDispatcher = ThreadPoolExecutor(
        16,
        16,
        60L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        ThreadPoolExecutor.DiscardOldestPolicy()
    ).asCoroutineDispatcher()

    // Pending and finished block checks, keyed by "domain:port" or by url
    private var mCache = LruCache<String, BlockInfo>(32)

    // Guards against starting a second write-back loop. The loop clears it when it exits.
    private var isMonitorOn = false
    // Polls the proxy for the next packet and writes it to the tunnel fd. When there is no proxy,
    // no packet or an error, it waits 10 ms and tries again. The loop ends once mNeedHandleTraffic
    // is false.
    private fun startMonitorPktToWriteTun() {
        scope.launch {
            while (mNeedHandleTraffic) {
                try {
                    if (mServiceProxy == null) {
                        delay(10)
                        continue
                    }
                    val pktBuff = mServiceProxy?.pktToWriteTun
                    if (pktBuff == null) {
                        delay(10)
                        continue
                    }
                    mTunFd?.let {
                        FileOutputStream(it.fileDescriptor).channel.write(
                            ByteBuffer.wrap(pktBuff), 0
                        )
                    }
                } catch (e: Exception) {
                    delay(10)
                }
            }
            isMonitorOn = false
        }
    }

    // Starts an asynchronous block check for a new connection and stores the result under
    // "domain:port". Example: "example.com" and 443 give key "example.com:443". If that entry is
    // less than 16,000 ms old, no new check starts. Otherwise a pending BlockInfo(0, now) is
    // stored, and the job later sets isBlock 1 when the proxy says block and 2 otherwise,
    // including on exceptions.
    private fun onTryConnect(
        uid: Int, domain: String?, port: Int, ip: String?, protocol: Int
    ) {
        if (mProxy != null)
            return
        if (domain == "dns.google")
            return
        if (port == 53) {
            return
        }
        if (!needToCheckApp(uid)) {
            return
        }
        // A null domain becomes the text "null", so all such connections on one port share a key.
        val key = "$domain:$port"
        if (mServiceProxy != null) {
            val value = mCache[key]
            if (value == null || System.currentTimeMillis() - value.time > 16_000) {
                mCache.put(key, BlockInfo(0, System.currentTimeMillis()))
                Log.e(TAG, "onTryConnect: ${Thread.currentThread()}")
                mCache[key].job = scope.launch(mDispatcher) {
                    Log.w(TAG, "onTryConnect: ${Thread.currentThread()}")
                    val result = try {
                        mServiceProxy!!.checkConnection(
                            uid, ip, port, domain, protocol
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "checkConnection: ", e)
                        false
                    }
                    // Safe calls because the entry may have been evicted from the 32-slot cache
                    // while the check ran.
                    mCache[key]?.isBlock = if (result) 1 else 2
                    mCache[key]?.job = null
                }
            }
        }
    }

    // Decides whether native code should hand this packet to `handleIpPkt`. With DoT/DoH blocking
    // on, any port-853 traffic qualifies, and so does a checked app's HTTP/HTTPS traffic to a
    // `PUBLIC_HTTP_DNS` address. Otherwise the proxy is asked, but only when mNeedHandleTraffic is
    // set. A null proxy or an exception yields false.
    private fun checkNeedHandleIp(
        uid: Int, ip: String?, port: Int
    ): Boolean {
        Log.v(TAG, "checkNeedHandleIp: $ip:$port")
        if (mNeedBlockDNSOverTlsOrHttps) {
            if (port == 853) {
                return true
            }
            if (needToCheckApp(uid)) {
                if (mHttpsPorts.contains(port) || mHttpPorts.contains(port))
                    if (ip in PUBLIC_HTTP_DNS)
                        return true
            }
        }
        if (!mNeedHandleTraffic) {
            return false
        }
        return try {
            mServiceProxy?.checkNeedHandleIp(uid, ip)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } ?: false
    }

    // Packets that `checkNeedHandleIp` claimed only for DoT/DoH blocking return here without
    // reaching the proxy. All other packets are passed on, and a null proxy throws inside the try
    // and is printed.
    private fun handleIpPkt(
        uid: Int, buff: ByteArray, size: Int, ip: String?, port: Int
    ) {
        try {
            Log.v(TAG, "handleIpPkt: $ip:$port")
            if (mNeedBlockDNSOverTlsOrHttps) {
                if (port == 853) {
                    return
                }
                if (needToCheckApp(uid)) {
                    if (mHttpsPorts.contains(port) || mHttpPorts.contains(port)) {
                        if (ip in PUBLIC_HTTP_DNS)
                            return
                    }
                }
            }
            mServiceProxy!!.handleIpPkt(uid, buff, size);
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return
    }

    private fun checkDNSQuery(domain: String): Boolean {
        Log.i(TAG, "checkDNSQuery: $domain")
        // Names without a dot, such as a bare host name, are never sent to the proxy.
        if (!domain.contains(".")) {
            return false
        }
        return try {
            mServiceProxy?.checkDNSQuery(domain)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } ?: false
    }

    // Forwards the raw DNS request to the proxy. A missing proxy or a failing call is only
    // printed.
    private fun handleDnsRequestPkt(buff: ByteArray, size: Int) {
        val pkt = ByteBuffer.wrap(buff)
        try {
            mServiceProxy!!.handleDnsRequestPkt(buff, size)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return
    }

    // Root (uid 0) and this app's own uid are never checked. On Q and later, when the tunnel was
    // prepared for lockdown, only uids in `sAppsUid` are checked, because the builder then routed
    // every app. A lockdown change is only logged here; the mode checker rebuilds the tunnel.
    private fun needToCheckApp(uid: Int): Boolean {
        if (uid != 0 && uid != applicationInfo.uid) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (mPreparedLockdown != isLockdownEnabled && isAlwaysOn) {
                    Log.i(
                        TAG,
                        "onLockdownModeChanged, $mPreparedLockdown --> $isLockdownEnabled" + (if (mPreparedLockdown) ", run in compatible mode" else "")
                    )
                }
                if (mPreparedLockdown) {
                    return sAppsUid.contains(uid) // 兼容模式，只处理我们需要代理的 app
                }
            }
            return true
        }
        return false
    }

    // On Q and later, the timer first runs after 1 s and then every 5 s. When always-on is active
    // and the lockdown state differs from the prepared one, it stops the native side and the
    // tunnel. It then rebuilds both 500 ms later on the main handler. Below Q it returns null, so
    // `mModeCheckTimer` stays null.
    private fun startModeChecker(): Timer? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    if (isAlwaysOn && mPreparedLockdown != isLockdownEnabled) {
                        Log.w(
                            TAG,
                            "ModeChecker onLockdownModeChanged, $mPreparedLockdown --> $isLockdownEnabled, restart vpn ..."
                        )
                        // Recorded first so that `getMBuilder` builds for the new mode and the
                        // next tick sees matching states.
                        mPreparedLockdown = isLockdownEnabled
                        stopJni()
                        mHandler.postDelayed({
                            Log.w(TAG, "ModeChecker onLockdownModeChanged, recreate vpn tunnel ...")
                            val builder = getMBuilder()
                            mTunFd = startVPN(builder)
                                ?: run {
                                    Log.e(TAG, "Failed to create VPN tunnel")
                                    // On failure the native side stays stopped. Later ticks do not
                                    // retry, because the states now match.
                                    return@postDelayed
                                }
                            Log.w(TAG, "ModeChecker onLockdownModeChanged, restart vpn tunnel ...")
                            startJni()
                            Log.w(TAG, "ModeChecker onLockdownModeChanged, vpn restarted.")
                        }, 500)
                    }
                }
            }, 1000, 5000)
            return timer
        }
        return null
    }

    // For non-HTTPS ports without a proxy, takes the URL `onHttpRequest` recorded for this socket
    // and waits while its cache entry is still pending. It then returns the block page built from
    // the entry's `blockRecord`. A null return lets the response through; that happens with no
    // URL, no proxy, no record or an error.
    private fun checkHttpBlockPage(uid: Int, socket: Int, ip: String?, port: Int): ByteArray? {
        if (mProxy != null) {
            return null
        }
        if (mHttpsPorts.contains(port)) {
            return null
        }
        try {
            if (needToCheckApp(uid)) {
                var url: String? = null
                try {
                    url = mSocketUrl[socket]
                    // Removed right away, so each socket's URL is consumed by one call.
                    mSocketUrl.remove(socket);
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (mServiceProxy == null) {
                    return null
                }
                if (url == null) {
                    return null
                }
                var result: IBlockRecord? = try {
                    while ((mCache[url]?.isBlock ?: -1) == 0) {
                        while (mCache[url].job != null) {
                            scope.launch {
                                mCache[url]?.job?.join()
                                mCache[url]?.job = null
                            }
                        }
                    }
                    mCache[url].blockRecord
                } catch (e: Exception) {
                    Log.w(TAG, "checkHttpResponse: ", e)
                    null
                }
                return if (result != null) {
                    Http.getBlockPage(this, result)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun onHttpRequest(uid: Int, socket: Int, method: String?, _host: String?, _path: String?, ip: String?, port: Int) {
        Log.e(TAG, "onHttpRequest: $_host-->$_path")
        if (mProxy != null) {
            return
        }
        try {
            if (needToCheckApp(uid)) {
                var host: String = _host!!.trim()
                if (host.isEmpty()){
                    host = if (ip!!.contains(":")) "[$ip]" else ip
                    if (!mHttpPorts.contains(port))
                        host = "$host:$port"
                }
                var path: String = _path!!.trim()
                val url = if (path.isNotEmpty() && path != "/") {
                    "http://$host$path"
                } else {
                    "http://$host"
                }
                try {
                    // Recorded even when the proxy is missing; `checkHttpBlockPage` then returns
                    // null for it.
                    mSocketUrl.put(socket, url);
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (mServiceProxy == null) {
                    return
                }
                mCache.put(url, BlockInfo(0, System.currentTimeMillis()))
                mCache[url].job = scope.launch {
                    var result: IBlockRecord? = try {
                        mServiceProxy!!.checkHttpBlockPage(uid, socket, url, ip, port)
                    } catch (e: Exception) {
                        Log.w(TAG, "checkHttpRequest: ", e)
                        null
                    }
                    mCache[url]?.blockRecord = result
                    mCache[url]?.isBlock = if (result != null) 1 else 2
                    mCache[url]?.job = null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns true to block the connection. The DoH/DoT rule runs before the proxy test, so it
    // applies even in proxy mode. Next come the false cases: proxy mode, non-TCP traffic when
    // CHECK_TCP_ONLY, port 53 and an empty ip. Only then is the result from `onTryConnect` read. A
    // missing entry, never started or evicted, means not blocked.
    private fun checkConnection(
        uid: Int, ip: String?, port: Int, domain: String?, protocol: Int
    ): Boolean {
        Log.v(TAG, "checkConnection: $ip --> $domain --> $port")

        if (needToCheckApp(uid)) {
            if (mNeedBlockDNSOverTlsOrHttps) {
                if (mHttpsPorts.contains(port) || mHttpPorts.contains(port) || port==853) {
                    if (ip in PUBLIC_HTTP_DNS) {
                        return true
                    }
                }
            }
        }
        if (mProxy != null) {
            return false
        }
        if (VpnManager.CHECK_TCP_ONLY) {
            if (protocol != VpnManager.PROTOCOL_TCP) {
                return false
            }
        }
        if (port == 53) {
            return false
        }
        if (ip == null || ip.isEmpty()) {
            return false
        }

        // Must match the "$domain:$port" key that `onTryConnect` writes.
        val key = "$domain:$port"
        // Wait until the check started in onTryConnect has produced a result
        while ((mCache[key]?.isBlock ?: -1) == 0) {
            while (mCache[key].job != null) {
                scope.launch {
                    mCache[key]?.job?.join()
                    mCache[key]?.job = null
                }
            }
        }
        return mCache[key]?.isBlock == 1 // false: 未拦截
    }

    // Only IP protocols 6 (TCP) and 17 (UDP) are looked up through `getConnectionOwnerUid`. Other
    // protocols or any failure return -1.
    @TargetApi(Build.VERSION_CODES.Q)
    private fun getUid4Q(
        uid: Int,
        protocol: Int,
        sourceIp: String?,
        sourcePort: Int,
        destinationIp: String?,
        destinationPort: Int
    ): Int {
        if (!(protocol == 6 || protocol == 17)) {
            return -1
        }
        try {
            val connectionManager =
                getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
            return connectionManager!!.getConnectionOwnerUid(
                protocol,
                InetSocketAddress(sourceIp, sourcePort),
                InetSocketAddress(destinationIp, destinationPort)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1;
    }

    // Binds the callback service by ACTION_SERVER inside mPkgName. Nothing happens when the
    // package name is empty or no connection object exists yet.
    private fun bindServer() {
        if (!TextUtils.isEmpty(mPkgName)) {
            val intent = Intent(ACTION_SERVER)
            intent.setPackage(mPkgName)
            if (mConnection != null) {
                bindService(intent, mConnection!!, BIND_AUTO_CREATE)
            }
        }
    }

    // A fresh Builder each time, built from the current fields, so a changed mPreparedLockdown or
    // port list takes effect on rebuild.
    private fun getMBuilder(): Builder {
        var builder = Builder()
        builder = VpnBuilderHelper.setup(
            builder, this,
            mSessionName,
            mActivityName,
            mDns,
            MTU,
            mApps,
            mAllow,
            mPreparedLockdown,
            mProxy,
            mUseSystemApiOnQ,
            mTunIP,
            mSupportIPV6
        )
        return builder
    }

    @Throws(IOException::class, Exception::class)
    private fun startConnectionAndJni() {
        stopConnectionAndJni()
        mConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                mServiceProxy = IVpnService.Stub.asInterface(service)
                Log.i(
                    TAG,
                    "Connected to callback service, logLv: $mLogLevel, checkTcpOnly: ${VpnManager.CHECK_TCP_ONLY} " +
                            ""
                )
                jni_updateParam(mLogLevel, VpnManager.CHECK_TCP_ONLY)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                Log.i(TAG, "Disconnected from callback service")
            }
        }
        bindServer()
        mTunFd = startVPN(getMBuilder())
            ?: throw Exception("Failed to create VPN tunnel")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.w(TAG, "startConnectionAndJni, alwaysOn: $isAlwaysOn， isLockDown: $isLockdownEnabled")
            // mPreparedLockdown starts false, so the first start under lockdown always builds the
            // tunnel twice.
            if (mPreparedLockdown != isLockdownEnabled) {
                Log.e(
                    TAG,
                    "startConnectionAndJni, lockdown mode unmatched, prepared: $mPreparedLockdown, running: $isLockdownEnabled, reestablish vpn ..."
                )
                mPreparedLockdown = isLockdownEnabled
                mTunFd!!.close()
                mTunFd = null

                mTunFd = startVPN(getMBuilder())
                    ?: throw Exception("Failed to create VPN tunnel")
            }
        }

        startJni()
    }

    private fun startJni() {
        val ip = mProxy?.split(":")?.get(0)
        val port = mProxy?.split(":")?.get(1)
        jni_start(
            mTunFd!!.getFd(),
            mLogLevel,
            VpnManager.CHECK_TCP_ONLY,
            mPreparedLockdown,
            ip ?: "",
            port?.toInt() ?: 0,
            mHttpPorts.size,
            mHttpPorts,
            mHttpsPorts.size,
            mHttpsPorts
        )
    }

    @Throws(SecurityException::class)
    private fun startVPN(builder: Builder): ParcelFileDescriptor? {
        var mTunFd: ParcelFileDescriptor? = null
        try {
            stopJni()
            jni_done()
            mTunFd = builder.establish()
        } catch (e: SecurityException) {
            Log.i(TAG, "startVPN: $mTunFd")
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "$e\n${Log.getStackTraceString(e)}")
        }
        Log.i(TAG, "startVPN: $mTunFd")
        return mTunFd
    }

    @Throws(IOException::class)
    private fun stopConnectionAndJni() {
        try {
            if (mConnection != null) {
                mServiceProxy = null
                unbindService(mConnection!!)
            }
            mConnection = null
            stopJni()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return
    }

    // `jni_stop` runs before the fd is closed, so native code is stopped before its descriptor
    // goes away. This does nothing when no tunnel exists.
    private fun stopJni() {
        try {
            if (mTunFd != null) {
                jni_stop()
                mTunFd!!.close()
                mTunFd = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Cancelling and clearing the timer lets `onStartCommand` always start at most one checker.
    private fun stopModeChecker() {
        try {
            if (mModeCheckTimer != null) {
                mModeCheckTimer?.cancel()
                mModeCheckTimer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate() {
        // Static pointer to the running service. VpnManager is initialised before
        // super.onCreate().
        instance = this
        Log.i(TAG, "onCreate")
        VpnManager.init()
        super.onCreate()
    }

    // Order of teardown: the timer, all coroutines and the dispatcher, the binding and the native
    // session, then the per-app uids, and `jni_done` last.
    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        super.onDestroy()
        stopModeChecker()

        scope.cancel()
        mDispatcher.close()

        try {
            stopConnectionAndJni()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        mConnection = null
        // `VpnBuilderHelper.setup` appends to this list on every tunnel build, so it is reset only
        // here.
        sAppsUid.clear()

        jni_done()
        return
    }

    // The system calls this when VPN permission is withdrawn. stopSelf leads to `onDestroy`, which
    // tears everything down.
    override fun onRevoke() {
        Log.i(TAG, "onRevoke")
        super.onRevoke()
        try {
            stopSelf()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // A null intent, as on a sticky restart, keeps ACTION_STOP and stops the service. On Q and
    // later, an action starting with SERVICE_INTERFACE means the system started the service for
    // always-on. The service then broadcasts ACTION_ALWAYS_ON and waits without building a tunnel.
    // Otherwise EXTRA_ACTION is read as an ordinal: 1 starts, and a missing or out-of-range value
    // stops.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var action: ServiceAction = ServiceAction.ACTION_STOP
        if (intent != null) {
            Log.i(TAG, "onStartCommand, intent.action: ${intent.action}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && intent.action?.startsWith(SERVICE_INTERFACE) == true
            ) {
                action = ServiceAction.ACTION_ALWAYS_ON_PREPARE
                val intent = Intent(VpnManager.ACTION_ALWAYS_ON)
                intent.setPackage(packageName)
                sendBroadcast(intent)
            } else {
                var actionInt = intent.getIntExtra(EXTRA_ACTION, action.ordinal)
                action =
                    if (actionInt < 0 || actionInt >= ServiceAction.values().size)
                        ServiceAction.ACTION_STOP
                    else
                        ServiceAction.values()[actionInt]
            }
        }
        Log.i(TAG, "onStartCommand, $action, ver: 2.0.0.1096(2001096)")
        if (action == ServiceAction.ACTION_STOP) {
            stopConnectionAndJni()
            stopSelf()
            return START_NOT_STICKY
        } else if (action == ServiceAction.ACTION_ALWAYS_ON_PREPARE) {
            Log.i(TAG, "onStartCommand, prepare ALWAYS_ON")
            return START_STICKY
        }
        // The intent is non-null here, because a null intent already returned as ACTION_STOP.
        mSessionName = intent!!.getStringExtra(EXTRA_SESSEION_NAME)
        mPkgName = intent.getStringExtra(EXTRA_PACKAGENAME)
        mActivityName = intent.getStringExtra(EXTRA_ACTIVITY_NAME)
        mApps = intent.getStringArrayListExtra(EXTRA_APPS)
        mAllow = intent.getBooleanExtra(EXTRA_ALLOW_APP, true)
        mAutoSwitchMode = intent.getBooleanExtra(EXTRA_AUTO_SWITCH_MODE, false)
        if (mApps == null) {
            mApps = ArrayList<String>()
        }
        mDns = intent.getStringArrayListExtra(EXTRA_DNS)
        mProxy = intent.getStringExtra(EXTRA_PROXY)
        mUseSystemApiOnQ = intent.getBooleanExtra(EXTRA_USE_SYSTEM_API_Q, true)
        mNeedHandleTraffic = intent.getBooleanExtra(EXTRA_NEED_HANDLE_TRAFFIC, false)
        mLogLevel = intent.getIntExtra(EXTRA_NATIVE_LOG_LEVEL, mLogLevel)
        mTunIP = intent.getStringExtra(EXTRA_TUN_IP)
        // Missing port arrays keep the previous values, initially 80 and 443.
        mHttpPorts = intent.getIntArrayExtra(EXTRA_HTTP_PORTS) ?: mHttpPorts
        mHttpsPorts = intent.getIntArrayExtra(EXTRA_HTTPS_PORTS) ?: mHttpsPorts
        mNeedBlockDNSOverTlsOrHttps = intent.getBooleanExtra(EXTRA_BLOCK_DNS_TLS_HTTPS, false)
        mSupportIPV6 = intent.getBooleanExtra(EXTRA_SUPPORT_IPV6, true)

        try {
            startConnectionAndJni()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Failed to start vpn service")
            stopConnectionAndJni()
            stopSelf()
            return START_NOT_STICKY
        }

        // The old timer is always cancelled, so repeated starts never stack checkers.
        stopModeChecker()
        if (mAutoSwitchMode) {
            mModeCheckTimer = startModeChecker()
        }
        if (mNeedHandleTraffic) {
            if (!isMonitorOn) {
                isMonitorOn = true
                startMonitorPktToWriteTun()
            }
        }

        return START_STICKY
    }

    // External functions marked @Synchronized hold this instance's lock during the native call, so
    // no two of them run at once.
    @Synchronized
    private external fun jni_start(
        tunFd: Int,
        logLevel: Int,
        checkTcpOnly: Boolean,
        lockdown: Boolean,
        proxyIP: String,
        proxyPort: Int,
        httpPortsCount: Int,
        httpPorts: IntArray,
        httpsPortsCount: Int,
        httpsPorts: IntArray
    )

    @Synchronized
    private external fun jni_stop()

    @Synchronized
    private external fun jni_updateParam(logLevel: Int, checkTcpOnly: Boolean)

    @Synchronized
    external fun jni_get_uid_by_local_port(port: Int): Int

    @Synchronized
    private external fun jni_done()

    companion object {
        // Uids of the configured apps, filled by `VpnBuilderHelper.setup`. In lockdown mode,
        // `needToCheckApp` checks only these uids.
        var sAppsUid = ArrayList<Int>()

        var instance: ContentShieldService? = null
        val TAG: String = ContentShieldService::class.java.simpleName

        val ACTION_SERVER = "com.pelsavio.trendvpn.server"

        // Passed to the builder as the tunnel MTU.
        val MTU = 10000

        val EXTRA_SESSEION_NAME = "extra_session_name"
        val EXTRA_PACKAGENAME = "extra_package_name"
        // Carries a ServiceAction ordinal as an int.
        val EXTRA_ACTION = "extra_action"
        val EXTRA_ACTIVITY_NAME = "extra_activity_name"
        val EXTRA_APPS = "extra_apps"
        val EXTRA_ALLOW_APP = "extra_allow_app"
        val EXTRA_DNS = "extra_dns"
        // Expected as "host:port"; `startJni` and the builder split it at the colon.
        val EXTRA_PROXY = "extra_proxy"
        val EXTRA_AUTO_SWITCH_MODE = "extra_auto_switch_mode"

        val EXTRA_USE_SYSTEM_API_Q = "extra_use_system_api_q"

        val EXTRA_NEED_HANDLE_TRAFFIC = "extra_need_handle_traffic"

        val EXTRA_NATIVE_LOG_LEVEL = "extra_native_log_level"

        val EXTRA_TUN_IP = "extra_tun_ip" // string

        val EXTRA_HTTP_PORTS = "extra_http_ports" // int[]
        val EXTRA_HTTPS_PORTS = "extra_https_ports" // int[]
        val EXTRA_BLOCK_DNS_TLS_HTTPS = "extra_block_dns_tls_https" // boolean
        val EXTRA_SUPPORT_IPV6 = "extra_support_ipv6" // boolean
    }

}
