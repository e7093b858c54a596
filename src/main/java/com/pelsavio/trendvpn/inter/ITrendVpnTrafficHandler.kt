package com.pelsavio.trendvpn.inter

interface ITrendVpnTrafficHandler {

    /**
     * The binder forwards only non-null arrays, with size passed through unchanged.
     */
    fun handleIpPkt(uid: Int, pkt: ByteArray, size: Int)
    fun handleDnsRequestPkt(dns: ByteArray, size: Int)
    /**
     * get ip packet to write to TUN
     *
     * @return the pkt byte array; null: nothing to handle
     */
    fun getPktToWriteTun(): ByteArray?
    fun checkNeedHandleIpPkt(uid: Int, ip: String): Boolean
    fun checkNeedBlockDNSQuery(domain: String?): Boolean

}
