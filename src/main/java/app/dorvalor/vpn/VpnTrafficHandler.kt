/*
 * Links the VPN's packet path to the ZTNP remote service. The two check methods decide, from the
 * ZtsaPreferences domain and address lists, whether a DNS query or an IP packet belongs to ZTNP.
 * The handle methods push such packets to the remote service, and getPktToWriteTun pulls packets
 * back for the tunnel. Every remote call requires ZtnpAgent to be bound, and a DeadObjectException
 * is reported to ZtnpAgent only while ZTNP is still marked connected; other errors reload app
 * data.
 */
package app.dorvalor.vpn

import android.os.DeadObjectException
import app.about.AppInfo
import com.pelsavio.android.base.util.Log
import com.pelsavio.entsecurity.common.vpn.VpnUtil
import com.pelsavio.entsecurity.saas.ztsa.ZtnpAgent
import com.pelsavio.entsecurity.saas.ztsa.ZtsaHelper
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences
import com.pelsavio.trendvpn.inter.ITrendVpnTrafficHandler

class VpnTrafficHandler : ITrendVpnTrafficHandler {
    /**
     * Returns true only when ZTNP is connected and bound and the domain is in the configured
     * domain set; an exception is logged and gives false.
     */
    override fun checkNeedBlockDNSQuery(domain: String?): Boolean {
        Log.verbose(TAG, "checkNeedBlockDNSQuery: $domain")
        if (ZtsaPreferences.isZtnpConnected() && ZtnpAgent.isBound()) {
            try {
                val result = ZtsaPreferences.isHostInDomains(domain)
                Log.info(TAG, "checkNeedBlockDNSQuery: $domain --> $result")
                return result
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return false
    }

    /**
     * Uses the same gate as the DNS check but matches the IP against configured address ranges;
     * the uid is used only in logging.
     */
    override fun checkNeedHandleIpPkt(uid: Int, ip: String): Boolean {
        Log.verbose(TAG, "checkNeedHandleIpPkt, uid: $uid, ip: $ip")
        if (ZtsaPreferences.isZtnpConnected() && ZtnpAgent.isBound()) {
            try {
                val result = ZtsaPreferences.isAddressInRanges(ip)
                Log.info(TAG, "checkNeedHandleIpPkt, uid: $uid, ip: $ip --> $result")
                return result
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return false
    }

    override fun getPktToWriteTun(): ByteArray? {
        Log.verbose(TAG, "getPktToWriteTun")
        // A request for a tunnel packet means the tunnel is running, so a stored state that is not
        // active is forced to ON before polling.
        if (!VpnUtil.isVpnActive()) {
            VpnUtil.setState(AppInfo.appContext, VpnUtil.VpnState.ON)
            Log.warn(TAG, "VpnUtil.setStateAndSendBroadcast ON")
        }
        try {
            // When not bound, awaitTraffic is called and this poll returns null.
            if (ZtnpAgent.isBound()) {
                return ZtnpAgent.getRemoteService().pollPacket()
            } else {
                ZtnpAgent.awaitTraffic()
            }
        } catch (deex: DeadObjectException) {
            if (ZtsaPreferences.isZtnpConnected()) {
                ZtnpAgent.onProgressDied("getPktToWriteTun")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            ZtsaHelper.reloadAppData()
        }
        return null
    }

    /**
     * DNS requests reach ZTNP through the same pushPacket call as IP packets; the whole array is
     * pushed, and len appears only in the log.
     */
    override fun handleDnsRequestPkt(bytes: ByteArray, len: Int) {
        if (ZtsaPreferences.isZtnpConnected() && ZtnpAgent.isBound()) {
            if (bytes != null) {
                Log.verbose(TAG, "handleDnsRequestPkt, len: $len")
                try {
                    ZtnpAgent.getRemoteService().pushPacket(bytes)
                } catch (deex: DeadObjectException) {
                    if (ZtsaPreferences.isZtnpConnected()) {
                        ZtnpAgent.onProgressDied("handleDnsRequestPkt")
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    ZtsaHelper.reloadAppData()
                }
            }
        }
    }

    /**
     * Pushes the packet only while ZTNP is connected and bound; otherwise the call does nothing.
     */
    override fun handleIpPkt(uid: Int, bytes: ByteArray, len: Int) {
        if (ZtsaPreferences.isZtnpConnected() && ZtnpAgent.isBound()) {
            if (bytes != null) {
                Log.verbose(TAG, "handleIpPkt, uid: $uid, len: $len")
                try {
                    ZtnpAgent.getRemoteService().pushPacket(bytes)
                } catch (deex: DeadObjectException) {
                    if (ZtsaPreferences.isZtnpConnected()) {
                        ZtnpAgent.onProgressDied("handleIpPkt")
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    ZtsaHelper.reloadAppData()
                }
            }
        }
    }

    companion object {
        private const val TAG = "Ztsa.VpnTrafficHandler"
    }
}
