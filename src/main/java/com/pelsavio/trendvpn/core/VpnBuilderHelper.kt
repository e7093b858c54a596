/*
 * Configures a `VpnService.Builder` from the service's settings: session name, tunnel addresses,
 * DNS servers, routes that capture all traffic, MTU, per-app rules, configure intent and an
 * optional HTTP proxy. It also leaves state behind in `sDnsList`, `IP_V6_SUPPORT` and
 * `ContentShieldService.sAppsUid`, which the service reads later.
 */
package com.pelsavio.trendvpn.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.pelsavio.trendvpn.util.Util
import java.net.Inet4Address
import java.net.InetAddress

object VpnBuilderHelper {

    private const val TAG = "VpnBuilderHelper"

    /**
     * The system DNS list, fetched only when no servers are configured. It keeps the value from
     * the last such call.
     */
    var sDnsList: List<InetAddress>? = null

    val SELF_IP_V4 = "10.1.10.1"
    val SELF_IP2_V4 = "10.1.10.2"
    val SELF_IP_V6 = "fd00:1:fd00:1:fd00:1:fd00:1"

    /**
     * Persists across calls and changes only when setup receives a non-null ipV6Support.
     */
    var IP_V6_SUPPORT = true

    @Suppress("deprecation")
    fun setup(
        builder: VpnService.Builder, context: Context, session: String?, configureClassName: String?,
        dnsServers: List<String>?, mtu: Int, allowedPackages: List<String>?, allowed: Boolean,
        prepareLockDown: Boolean, httpProxy: String?, bIgnoreProxy: Boolean, selfIp: String?, ipV6Support: Boolean?): VpnService.Builder {
        session?.let {
            if (it.isNotBlank()) {
                builder.setSession(it)
                Log.i(ContentShieldService.TAG, "Session Name: $it, prepareLockDown: $prepareLockDown")
            }
        }

        ipV6Support?.let { IP_V6_SUPPORT = it }

        // A single /32 address for the tunnel, selfIp when given.
        builder.addAddress(selfIp ?: SELF_IP_V4, 32)
        if (IP_V6_SUPPORT) {
            builder.addAddress(SELF_IP_V6, 128)
        }

        if (!dnsServers.isNullOrEmpty()) {
            dnsServers.forEach {
                Log.i(ContentShieldService.TAG, "Add Configed Dns Server: $it")
                builder.addDnsServer(it)
            }
        } else {
            sDnsList = Util.getDns(context)
            for (address in sDnsList!!) {
                // Without IPv6 the tunnel has no v6 address or route, so IPv6 resolvers are
                // skipped.
                if (!IP_V6_SUPPORT && address !is Inet4Address) {
                    continue
                }
                Log.i(ContentShieldService.TAG, "Add Default Dns Server: $address")
                builder.addDnsServer(address)
            }
        }
        // Default routes send all traffic through the tunnel.
        builder.addRoute("0.0.0.0", 0)
        if (IP_V6_SUPPORT) {
            builder.addRoute("0:0:0:0:0:0:0:0", 0)
        }
        builder.setMtu(mtu)

        if (!allowedPackages.isNullOrEmpty()) {
            allowedPackages.forEach {
                // In lockdown mode no per-app list is applied, so every app is routed. The uids
                // are still recorded so `needToCheckApp` can limit checks to them.
                if (!prepareLockDown) {
                    try {
                        if (allowed) {
                            builder.addAllowedApplication(it)
                        } else {
                            builder.addDisallowedApplication(it)
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                }

                val allowedUid = Util.getUidByPkgName(it, context)
                // Only positive uids are recorded.
                if (allowedUid > 0) {
                    ContentShieldService.sAppsUid.add(allowedUid)
                }
                Log.i(ContentShieldService.TAG, "PrepareLockDown: $prepareLockDown, Allow: $allowed, pkg: $it")
            }
        }

        if (!TextUtils.isEmpty(configureClassName)) {
            try {
                val intent = Intent(context, Class.forName(configureClassName!!))
                builder.setConfigureIntent(PendingIntent.getActivity(context, 0, intent, 0x0C000000))
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && bIgnoreProxy) {
            httpProxy?.let {
                val port = it.split(":")
                builder.setHttpProxy(ProxyInfo.buildDirectProxy(port[0], port[1].toInt()))
            }
        }
        return builder
    }
}
