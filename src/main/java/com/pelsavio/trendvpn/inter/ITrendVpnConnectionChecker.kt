/*
 * Contract for deciding whether an HTTP request gets a block page and whether a connection is
 * blocked.
 */
package com.pelsavio.trendvpn.inter

import com.pelsavio.trendvpn.IBlockRecord

interface ITrendVpnConnectionChecker{
    fun checkHttpBlockPage(uid: Int, ip: String?, headerStr: String?, headerLen: Int): IBlockRecord?
    fun checkNeedBlockConnection(uid: Int, ip: String?, port: Int, header: String?, headerLen: Int): Boolean
}
