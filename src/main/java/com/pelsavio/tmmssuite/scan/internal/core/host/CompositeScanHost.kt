/*
 * Fans one scan out to a list of hosts, running each child's scan with the same agent in the order
 * the children were added.
 */
package com.pelsavio.tmmssuite.scan.internal.core.host

import com.pelsavio.tmmssuite.scan.internal.core.ScanAgent2
import java.util.LinkedList

class CompositeScanHost : ScanHost() {
    val hosts = LinkedList<ScanHost>()

    override fun scan(scanAgentInterface: ScanAgent2) {
        hosts.forEach {
            it.scan(scanAgentInterface)
        }
    }

    fun addHost(host: ScanHost) {
        hosts.add(host)
    }
}
