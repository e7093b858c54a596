/*
 * Works out the DNS server list for the VPN and also reads system properties and package uids.
 * getDns takes up to two servers set in the default preferences. When fewer than two are accepted,
 * it appends the network's own servers and fixed fallback addresses, and it can swap servers found
 * on a local subnet for public ones. getOriginDefaultDNS reads the active network's link
 * properties on Android O and later, and otherwise reads the net.dns1 and net.dns2 properties,
 * using reflection with a getprop shell fallback. Most failures are caught and logged or ignored,
 * so callers get partial or empty results instead of exceptions.
 */
package com.pelsavio.trendvpn.util

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object Util {
    private const val TAG = "TrendVpn.Util"

    /**
     * A server counts as local when it shares an up, non-loopback interface's network prefix. Such
     * servers are then replaced in list, which is changed in place.
     */
    private fun checkLanHosts(list: ArrayList<InetAddress>, ip6Enabled: Boolean) {
        val lanHosts = ArrayList<InetAddress>()
        try {
            val nis = NetworkInterface.getNetworkInterfaces()
            if (nis != null) {
                while (nis.hasMoreElements()) {
                    val network = nis.nextElement()
                    if (network == null || !network.isUp || network.isLoopback) continue
                    val iaList = network.interfaceAddresses ?: continue
                    for (ia in iaList) {
                        val addr = ia.address
                        val subnet = BigInteger(1, addr.address)
                        val prefix = ia.networkPrefixLength
                        val mask = BigInteger.valueOf(-1).shiftLeft(addr.address.size * 8 - prefix)
                        for (a in list) {
                            // Only addresses of the same family, and so the same byte length, are
                            // compared.
                            if (addr.address.size != a.address.size) continue
                            val check = BigInteger(1, a.address)
                            if (subnet.and(mask) == check.and(mask)) {
                                Log.i(TAG,"Local DNS server $addr/$prefix, dns $a")
                                lanHosts.add(a)
                            }
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex))
        }
        val public4 = ArrayList<InetAddress>()
        val public6 = ArrayList<InetAddress>()
        try {
            public4.add(InetAddress.getByName("8.8.8.8"))
            public4.add(InetAddress.getByName("8.8.4.4"))
            if (ip6Enabled) {
                public6.add(InetAddress.getByName("2001:4860:4860::8888"))
                public6.add(InetAddress.getByName("2001:4860:4860::8844"))
            }
        } catch (ex: Throwable) {
            Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex))
        }
        // Each local server is removed and replaced at the end of the list by the next unused
        // public address of its family. Once that family's public addresses are used up, further
        // local servers are only removed. IPv6 replacements exist only when ip6Enabled is set.
        for (a in lanHosts) {
            list.remove(a)
            if (a is Inet4Address) {
                if (!public4.isEmpty()) {
                    list.add(public4[0])
                    public4.removeAt(0)
                }
            } else {
                if (!public6.isEmpty()) {
                    list.add(public6[0])
                    public6.removeAt(0)
                }
            }
        }
    }

    /**
     * The order is the preference order: the network's servers come first, then the two fixed
     * fallbacks.
     */
    private fun getDefaultDNS(context: Context): List<String> {
        val defaultDNS = getOriginDefaultDNS(context)
        defaultDNS.add("4.2.2.1")
        defaultDNS.add("4.2.2.2")
        return defaultDNS
    }

    fun getDns(context: Context): List<InetAddress> {
        val listDns = ArrayList<InetAddress>()
        val defaultDNS = getDefaultDNS(context)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val ip6Enabled = prefs.getBoolean("ip6", true)
        var dns1 = prefs.getString("dns", null)
        var dns2 = prefs.getString("dns2", null)
        Log.i(TAG, "DefaultDNS $defaultDNS, DNS in Default Preferences $dns1, $dns2")
        // A preferred server is dropped if it fails to parse or resolve, is loopback or wildcard,
        // or is IPv6 while ip6 is off.
        if (dns1 != null) {
                try {
                    val dns = InetAddress.getByName(dns1)
                    if (!dns.isLoopbackAddress && !dns.isAnyLocalAddress && (ip6Enabled || dns is Inet4Address)) {
                            listDns.add(dns)
                        }
                } catch (ex: Throwable) {
                }
            }

        if (dns2 != null) {
                try {
                    val dns = InetAddress.getByName(dns2)
                    if (!dns.isLoopbackAddress && !dns.isAnyLocalAddress && (ip6Enabled || dns is Inet4Address)) {
                            listDns.add(dns)
                        }
                } catch (ex: Throwable) {
                    Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex))
                }
            }

        if (listDns.size <= 1) {
            for (def in defaultDNS) {
                try {
                    val dns = InetAddress.getByName(def)
                    if (!listDns.contains(dns) &&
                                    !dns.isLoopbackAddress &&
                                    !dns.isAnyLocalAddress &&
                                    (ip6Enabled || dns is Inet4Address)
                        ) {
                            listDns.add(dns)
                        }
                } catch (ex: Throwable) {
                    Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex))
                }
            }
        }

        val lan = prefs.getBoolean("lan", false)
        val useHosts = prefs.getBoolean("filter", false) && prefs.getBoolean("use_hosts", false)
        // Local-server replacement needs the lan, filter and use_hosts preferences all set.
        if (lan && useHosts) {
            checkLanHosts(listDns, ip6Enabled)
        }
        return listDns
    }

    fun getOriginDefaultDNS(context: Context): ArrayList<String> {
        var dns1: String? = null
        var dns2: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val an = cm.activeNetwork
            if (an != null) {
                val lp = cm.getLinkProperties(an)
                if (lp != null) {
                    val dnsList = lp.dnsServers
                    if (dnsList != null) {
                        // Only the first two link servers are kept, though every one is logged.
                        if (dnsList.size > 0) {
                            dns1 = dnsList[0].hostAddress
                        }
                        if (dnsList.size > 1) {
                            dns2 = dnsList[1].hostAddress
                        }
                        for (dns in dnsList) {
                            Log.i(TAG, "DNS in Link Properties: ${dns.hostAddress}")
                        }
                    }
                }
            }
        } else {
            dns1 = getSystemProp("net.dns1")
            dns2 = getSystemProp("net.dns2")
        }
        // an IPv6 first server is moved to the end of the list
        var dns3: String? = null
        val result = ArrayList<String>()
        if (dns1 != null) {
            if (dns1.contains(":")) {
                dns3 = dns1
            } else {
                result.add(dns1)
            }
        }
        dns2?.let{ result.add(it)}
        dns3?.let{ result.add(it)}

        return result
    }

    fun getSystemProp(name: String): String? {
        // The shell command runs whenever the reflective read returns null, which includes every
        // exception it swallows.
        return getSystemPropByReflect(name) ?: getSystemPropByCmd(name)
    }

    /**
     * All output lines are joined without separators, and a failure or empty output yields ""
     * rather than null.
     */
    fun getSystemPropByCmd(name: String): String {
        var s = ""
        var isr: InputStreamReader? = null
        var bis: BufferedReader? = null
        try {
            val process = Runtime.getRuntime().exec("getprop $name")
            isr = InputStreamReader(process.inputStream)
            bis = BufferedReader(isr)
            var line: String? = bis.readLine()
            while (line != null) {
                Log.d(TAG, "getprop by cmd, $name: ${line}")
                s += line
                line = bis.readLine()
            }
        } catch (ex: java.lang.Exception) {
        } finally {
            // Each close has its own try, so a failure closing one reader does not skip the other.
            try {
                isr?.close()
            } catch (ex: java.lang.Exception) {
            }
            try {
                bis?.close()
            } catch (ex: java.lang.Exception) {
            }
        }
        return s
    }

    fun getSystemPropByReflect(name: String): String? {
        var s: String? = null
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            s = get.invoke(c, name, null) as String
            Log.d(TAG, "getprop by reflect, $name: $s")
        } catch (ex: java.lang.Exception) {
        }
        return s
    }

    fun getUidByPkgName(pkgName: String, context: Context): Int {
        // Stays -1 when the package is not found.
        var uid = -1
        try {
            uid = context.packageManager.getPackageInfo(pkgName, PackageManager.GET_META_DATA).applicationInfo.uid
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return uid
    }
}
