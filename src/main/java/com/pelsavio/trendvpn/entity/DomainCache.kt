/*
 * Keeps a process-wide map from an IP string to the lowercased domain names seen for it, capped at
 * 2000 IPs. Both methods lock the object, and in each list the name added most recently sits last.
 */
package com.pelsavio.trendvpn.entity

import android.text.TextUtils
import java.util.ArrayList
import java.util.Locale
import java.util.TreeMap

object DomainCache {
    private const val MAX_SIZE = 2000
    private var sMap: TreeMap<String, ArrayList<String>> = TreeMap()

    @Synchronized
    fun add(ip: String, name: String) {
        // Eviction drops the smallest key in string order, which is the TreeMap's first key, not
        // the oldest entry.
        if(sMap.size >= MAX_SIZE){
            sMap.get(sMap.keys.elementAt(0))!!.clear()
            sMap.remove(sMap.keys.elementAt(0))
        }
        var list = sMap.get(ip)
        if (list == null) {
            list = ArrayList()
            sMap.put(ip, list)
        }
        // An empty name still creates an empty list for the ip.
        if (!TextUtils.isEmpty(name)) {
            val domain = name.lowercase(Locale.getDefault())
            val i = list.indexOf(domain)
            if (i < 0) {
                list.add(domain)
            } else if (i != list.size-1) {
                list.remove(domain)
                list.add(domain)
            }
        }
    }

    @Synchronized
    fun getDomainRule(ip: String): ArrayList<String>? {
        // Returns the stored list itself, which later add calls keep changing.
        return sMap[ip]
    }
}
