package com.pelsavio.trendvpn.core

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.util.Log
import androidx.lifecycle.LiveData
import com.pelsavio.trendvpn.inter.ITrendVpnConnectionChecker
import com.pelsavio.trendvpn.inter.ITrendVpnTrafficHandler
import com.pelsavio.trendvpn.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object VpnManager {

    private const val TAG = "VpnManager"
    var CHECK_TCP_ONLY = true
    val PROTOCOL_TCP = 6

    const val STATUS_STOP = 0
    const val STATUS_PRE_START = 1
    const val STATUS_RUNNING = 2
    const val STATUS_START_FAIL = 3
    const val STATUS_STOP_EXIT = -1

    const val ACTION_ALWAYS_ON = "com.pelsavio.trendvpn.ACTION_START_BY_ALWAYS_ON"

    private var mSessionName = "trend.vpn"
    private var mApps = ArrayList<String>()
    private var mDns: ArrayList<String>? = null
    private var mProxy: String? = null
    private var mAllow = true
    private var mAutoSwitchMode: Boolean = false
    private var mUseSystemApiOnQ = true
    private var mLogLevel = 5
    /**
     * Default redirect ports are 80 for HTTP and 443 for HTTPS. They are sent to the service as
     * int arrays.
     */
    private var mHttpPorts = listOf<Int>(80)
    private var mHttpsPorts = listOf<Int>(443)
    private var mNeedBlockDnsOverTLSOrHttps: Boolean = false
    private var mSupportIPV6: Boolean = true
    internal var mVpnConnectionChecker: ITrendVpnConnectionChecker? = null
    internal var mVpnTrafficHandler: ITrendVpnTrafficHandler? = null

    private var mTunIP: String? = null
    var mVpnUsedDnsList: List<String>? = null
    val vpnUsedDefaultDnsList: List<String>?
        get() = mVpnUsedDnsList

    @JvmStatic
    val status: Int
        get() {
            // A null LiveData value, before any status is posted, is read as STATUS_STOP.
            return VpnUrlChecker.status.value ?: STATUS_STOP
        }

    @JvmStatic
    val statusLiveData: LiveData<Int>
        get() {
            return VpnUrlChecker.status
        }

    /** Does nothing itself; touching the object runs its initializer, which loads the native library. */
    internal fun init() {}

    @JvmStatic
    private fun onVpnDataCallback(
        context: Context, sessionName: String,
        apps: ArrayList<String>, dns: ArrayList<String>? = null,
        allow: Boolean = true,
        autoSwitchMode: Boolean = false, proxy: String? = null,
        useSystemApiOnQ: Boolean = true,
        httpPorts: List<Int>, httpsPorts: List<Int>,
        blockDnsOverTlsOrHttps: Boolean, supportIPV6: Boolean
    ) {
        // The caller's list is changed in place: in allow mode the own package is removed,
        // otherwise it is added. Because start() already did the same, a second add in disallow
        // mode puts the package in the list twice.
        if (allow) {
            apps.remove(context.packageName)
        } else {
            apps.add(context.packageName)
        }

        val intent = Intent(context, ContentShieldService::class.java)
        intent.putExtra(ContentShieldService.EXTRA_SESSEION_NAME, sessionName)
        intent.putExtra(ContentShieldService.EXTRA_PACKAGENAME, context.packageName)
        intent.putExtra(ContentShieldService.EXTRA_APPS, apps)
        // In this path the activity name is the runtime class of the given context.
        // startAlwaysOn() takes it from its caller instead.
        intent.putExtra(ContentShieldService.EXTRA_ACTIVITY_NAME, context.javaClass.name)
        intent.putExtra(ContentShieldService.EXTRA_ACTION, ContentShieldService.ServiceAction.ACTION_START.ordinal)
        intent.putExtra(ContentShieldService.EXTRA_ALLOW_APP, allow)
        intent.putExtra(ContentShieldService.EXTRA_AUTO_SWITCH_MODE, autoSwitchMode)
        intent.putExtra(ContentShieldService.EXTRA_NATIVE_LOG_LEVEL, mLogLevel)
        intent.putExtra(ContentShieldService.EXTRA_TUN_IP, mTunIP)
        intent.putExtra(ContentShieldService.EXTRA_BLOCK_DNS_TLS_HTTPS, blockDnsOverTlsOrHttps)
        intent.putExtra(ContentShieldService.EXTRA_SUPPORT_IPV6, supportIPV6)
        if (dns != null) {
            intent.putExtra(ContentShieldService.EXTRA_DNS, dns)
        }

        // Tells the service whether a traffic handler is set. The handler itself is not passed in
        // the intent, so it must be set before starting.
        intent.putExtra(
            ContentShieldService.EXTRA_NEED_HANDLE_TRAFFIC,
            mVpnTrafficHandler != null
        )
        if (proxy != null) {
            intent.putExtra(ContentShieldService.EXTRA_PROXY, proxy)
        }
        intent.putExtra(ContentShieldService.EXTRA_USE_SYSTEM_API_Q, useSystemApiOnQ)

        // The status is posted on the main thread, so it may change after startService() has
        // already been called below. Readers of status right after this call can still see the old
        // value.
        GlobalScope.launch(Dispatchers.Main) {
            VpnUrlChecker._status.value = STATUS_PRE_START
        }
        intent.putExtra(ContentShieldService.EXTRA_HTTP_PORTS, httpPorts.toIntArray())
        intent.putExtra(ContentShieldService.EXTRA_HTTPS_PORTS, httpsPorts.toIntArray())
        // Records the default DNS servers as seen before the tunnel starts. vpnUsedDefaultDnsList
        // returns this snapshot later.
        mVpnUsedDnsList = Util.getOriginDefaultDNS(context)
        context.startService(intent)
    }

    @JvmStatic
    fun registerAlwaysOnReceiver(context: Context, receiver: BroadcastReceiver) {
        // Receivers registered here get ACTION_ALWAYS_ON broadcasts. The caller owns the receiver
        // and must unregister it.
        context.registerReceiver(receiver, IntentFilter(ACTION_ALWAYS_ON))
    }

    /**
     * Prepare to use VpnService, and show user the dialog to acknowledge and enable the VPN.
     * @param sessionName   the session name of VPN service
     * @param apps          the list of application's package name will be routing
     * @param dns           the dns server to be used
     * @param allow         false for disallow all the application in `apps`, true for all the
     * application excepts packages in `apps`.
     * @param autoSwitchMode    true for 'auto switch mode', it will check the mode of native service
     * and switch it automatically. when it is in `allow` mode, it will change
     * to `disallow` mode, vice versa.
     * @param proxy             if the original default dns is invalid, this proxy will be loaded as
     * the dns server.
     * @param useSystemApiOnQ   is trying to use system's API to request Http proxy port.
     *                          It is system's feature from Android 10.
     */
    private fun start(
        activity: Activity,
        requestCode: Int,
        sessionName: String,
        apps: ArrayList<String>,
        dns: ArrayList<String>? = null,
        allow: Boolean = true,
        autoSwitchMode: Boolean = false,
        proxy: String? = null,
        useSystemApiOnQ: Boolean = true,
        httpPorts: List<Int>,
        httpsPorts: List<Int>,
        blockDnsOverTlsOrHttps: Boolean, supportIPV6: Boolean
    ): Boolean {
        // Changes the shared mApps list in place. In disallow mode each call adds the own package
        // again, so repeated start() calls leave duplicates in the stored list.
        if (allow) {
            apps.remove(activity.packageName)
        } else {
            apps.add(activity.packageName)
        }
        // A null result means the user has already granted VPN consent, so the service can be
        // started at once. Otherwise the system consent dialog must be shown, and the caller must
        // start again from its activity result.
        val intentVpn = VpnService.prepare(activity.applicationContext)
        if (intentVpn == null) {
            Log.i(TAG, "Prepare done")
            onVpnDataCallback(
                activity, sessionName, apps, dns,
                allow, autoSwitchMode, proxy, useSystemApiOnQ, httpPorts, httpsPorts,
                blockDnsOverTlsOrHttps, supportIPV6
            )
            return true
        } else {
            try {
                // The result comes back to the activity under requestCode. The service is not
                // started here, so false is returned even when the dialog opens.
                activity.startActivityForResult(intentVpn, requestCode)
            } catch (e: Throwable) {
                // If the consent dialog cannot be shown, the failure is reported through the
                // status LiveData instead of being thrown. The value is set on the main thread
                // because LiveData setValue requires it.
                GlobalScope.launch(Dispatchers.Main) {
                    VpnUrlChecker._status.value = STATUS_START_FAIL
                }
                Log.e(TAG, "${e}\n${Log.getStackTraceString(e)}")
            }
        }
        return false
    }

    /**
     * Start VPN alway on.
     */
    private fun startAlwaysOn(
        context: Context,
        activityName: String,
        sessionName: String,
        apps: ArrayList<String>,
        dns: ArrayList<String>? = null,
        allow: Boolean = true,
        autoSwitchMode: Boolean = false,
        proxy: String? = null,
        useSystemApiOnQ: Boolean = true,
        httpPorts: List<Int>,
        httpsPorts: List<Int>,
        blockDnsOverTlsOrHttps: Boolean, supportIPV6: Boolean
    ) {
        // Same exclusion rule as start(): the own package is removed in allow mode and added in
        // disallow mode, so the list is changed in place and the rule must stay in step with the
        // other two start paths.
        if (allow) {
            apps.remove(context.packageName)
        } else {
            apps.add(context.packageName)
        }

        // Builds the same start intent as onVpnDataCallback, but without calling
        // VpnService.prepare(). Consent must already have been granted, which the always-on path
        // relies on.
        val intent = Intent(context, ContentShieldService::class.java)
        intent.putExtra(ContentShieldService.EXTRA_SESSEION_NAME, sessionName)
        intent.putExtra(ContentShieldService.EXTRA_PACKAGENAME, context.packageName)
        intent.putExtra(ContentShieldService.EXTRA_APPS, apps)
        intent.putExtra(ContentShieldService.EXTRA_ACTIVITY_NAME, activityName)
        intent.putExtra(ContentShieldService.EXTRA_ACTION, ContentShieldService.ServiceAction.ACTION_START.ordinal)
        intent.putExtra(ContentShieldService.EXTRA_ALLOW_APP, allow)
        intent.putExtra(ContentShieldService.EXTRA_AUTO_SWITCH_MODE, autoSwitchMode)
        if (proxy != null) {
            intent.putExtra(ContentShieldService.EXTRA_PROXY, proxy)
        }
        intent.putExtra(ContentShieldService.EXTRA_USE_SYSTEM_API_Q, useSystemApiOnQ)
        intent.putExtra(ContentShieldService.EXTRA_NATIVE_LOG_LEVEL, mLogLevel)
        intent.putExtra(ContentShieldService.EXTRA_TUN_IP, mTunIP)
        intent.putExtra(ContentShieldService.EXTRA_BLOCK_DNS_TLS_HTTPS, blockDnsOverTlsOrHttps)
        intent.putExtra(ContentShieldService.EXTRA_SUPPORT_IPV6, supportIPV6)
        if (dns != null) {
            intent.putExtra(ContentShieldService.EXTRA_DNS, dns)
        }
        intent.putExtra(
            ContentShieldService.EXTRA_NEED_HANDLE_TRAFFIC,
            mVpnTrafficHandler != null
        )

        intent.putExtra(ContentShieldService.EXTRA_HTTP_PORTS, httpPorts.toIntArray())
        intent.putExtra(ContentShieldService.EXTRA_HTTPS_PORTS, httpsPorts.toIntArray())
        // Unlike onVpnDataCallback, the status moves to PRE_START only after the port extras are
        // set. The order has no effect here, because the update is posted to the main thread
        // anyway.
        GlobalScope.launch(Dispatchers.Main) {
            VpnUrlChecker._status.value = STATUS_PRE_START
        }

        mVpnUsedDnsList = Util.getOriginDefaultDNS(context)
        context.startService(intent)
    }

    /** Stop VPN forcibly */
    @JvmStatic
    fun stop(context: Context) {
        // Sends only the stop action. The service reads no other extra from this intent.
        val intent = Intent(context, ContentShieldService::class.java)
        intent.putExtra(ContentShieldService.EXTRA_ACTION, ContentShieldService.ServiceAction.ACTION_STOP.ordinal)
        context.startService(intent)
    }

    fun getCurrentDefaultDnsList(context: Context): List<String> {
        return Util.getOriginDefaultDNS(context)
    }

    /** Set the session name of VPN service */
    fun withSessionName(sessionName: String): VpnManager {
        mSessionName = sessionName
        return this
    }

    /** Set the app list for VPN service used */
    fun withAppList(apps: ArrayList<String>): VpnManager {
        // Keeps a reference to the caller's list, not a copy. Later start calls change it in
        // place.
        mApps = apps
        return this
    }

    /** Use another dns server rather than local dns if the local dns server is unusable */
    fun withDnsList(dnsList: ArrayList<String>): VpnManager {
        mDns = dnsList
        return this
    }

    /** @param mode false for disallow all the app excepts in the `appList`,
     * true for applying the VPN only those `appList`. */
    fun withAllowMode(mode: Boolean): VpnManager {
        mAllow = mode
        return this
    }

    /** @param mode true for 'auto switch mode', it will check the mode of native service
     * and switch it automatically. when it is in `allow` mode, it will change
     * to `disallow` mode, vice versa. */
    fun withAutoSwitchMode(mode: Boolean): VpnManager {
        mAutoSwitchMode = mode
        return this
    }

    /** @param proxy the proxy host to be the dns server rather than local
     * if the local dns server is unusable */
    fun withProxy(proxy: String): VpnManager {
        mProxy = proxy
        return this
    }

    /** is trying to use system's API to request Http proxy port.
     * It is system's feature from Android 10. */
    fun withUseSystemProxyApiOnQMode(useSystemApiOnQ: Boolean): VpnManager {
        mUseSystemApiOnQ = useSystemApiOnQ
        return this
    }

    /**
     * @param httpPorts the http ports which is allowed VPN engine to redirect.
     */
    fun withHttpPorts(httpPorts: List<Int>): VpnManager {
        mHttpPorts = httpPorts
        return this
    }

    /**
     * @param httpsPorts the https ports which is allowed VPN engine to redirect.
     */
    fun withHttpsPorts(httpsPorts: List<Int>): VpnManager {
        mHttpsPorts = httpsPorts
        return this
    }

    /**
     * Set the log level of the native engine.
     */
    fun withNativeLogLevel(logLevel: Int): VpnManager {
        mLogLevel = logLevel
        return this
    }

    /**
     * Whether DNS over TLS or HTTPS should be blocked.
     */
    fun withBlockEncryptedDns(needBlock: Boolean): VpnManager {
        mNeedBlockDnsOverTLSOrHttps = needBlock
        return this
    }

    fun withSupportIPV6(supportIPV6: Boolean): VpnManager {
        mSupportIPV6 = supportIPV6
        return this
    }

    /**
     * Set the IP address of the TUN interface.
     */
    fun withTunIP(tunIP: String): VpnManager {
        mTunIP = tunIP
        return this
    }

    fun withVpnConnectionChecker(vpnConnectionChecker: ITrendVpnConnectionChecker?): VpnManager {
        mVpnConnectionChecker = vpnConnectionChecker
        return this
    }

    fun withVpnTrafficHandler(vpnTrafficHandler: ITrendVpnTrafficHandler?): VpnManager {
        mVpnTrafficHandler = vpnTrafficHandler
        return this
    }

    @Throws(Exception::class)
    fun restartVPN(context: Context) {
        // Only a running VPN may be restarted. The restart goes through startAlwaysOn with an
        // empty activity name, so it never shows the consent dialog.
        if (status != STATUS_RUNNING) {
            throw Exception("VPN is not running")
        }
        startAlwaysOn(
            context, "", mSessionName, mApps, mDns, mAllow,
            mAutoSwitchMode, mProxy, mUseSystemApiOnQ, mHttpPorts, mHttpsPorts,
            mNeedBlockDnsOverTLSOrHttps, mSupportIPV6
        )
    }

    /**
     * Skips the running-status check of restartVPN. It returns false without starting anything
     * when consent is still needed, because there is no activity here to show the dialog.
     */
    fun restartVPNUnSafe(context: Context): Boolean {
        val intentVpn = VpnService.prepare(context.applicationContext)
        if (intentVpn == null) {
            Log.i(TAG, "Prepare done")
            // Same mApps in-place change as start(). In disallow mode each call adds the own
            // package to the stored list again.
            onVpnDataCallback(
                context, mSessionName, mApps, mDns, mAllow, mAutoSwitchMode, mProxy,
                mUseSystemApiOnQ, mHttpPorts, mHttpsPorts, mNeedBlockDnsOverTLSOrHttps, mSupportIPV6
            )
            return true
        }
        return false
    }

    /**
     * Prepare to use VpnService, and show user the dialog to acknowledge and enable the VPN.
     *
     * @param activity the activity which needs ACTIVITY_RESULT_OK
     * @param requestCode      activity's result code to distinguish which one launch the API
     *
     * @return `true` if the prepare is done before.
     *  `false` if it needs user dialog to acknowledge and enable the VPN
     */
    fun start(activity: Activity, requestCode: Int): Boolean {
        return start(
            activity, requestCode, mSessionName, mApps, mDns,
            mAllow, mAutoSwitchMode, mProxy, mUseSystemApiOnQ,
            mHttpPorts, mHttpsPorts, mNeedBlockDnsOverTLSOrHttps, mSupportIPV6
        )
    }

    /**
     * Start VPN alway on.
     */
    fun startAlwaysOn(context: Context, activityName: String) {
        startAlwaysOn(
            context, activityName, mSessionName, mApps, mDns,
            mAllow, mAutoSwitchMode, mProxy, mUseSystemApiOnQ,
            mHttpPorts, mHttpsPorts, mNeedBlockDnsOverTLSOrHttps, mSupportIPV6
        )
    }

    /**
     * Runs the first time VpnManager is touched. If the native library is missing, this throws
     * from whichever member was accessed first.
     */
    init {
        Log.e(TAG, "System.loadLibrary tmvpn ...")
        System.loadLibrary("tmvpn")
    }
}
