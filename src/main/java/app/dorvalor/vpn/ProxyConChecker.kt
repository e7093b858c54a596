/*
 * Screens traffic from supported apps, with plain HTTP URLs going through resolveName and HTTPS
 * host:port entries going through check. Both paths end in the dispatcher's checkUrl verdict. A
 * blocked verdict triggers telemetry and a throttled sync, plus a user notification at most once
 * per 15 seconds per key. The HTTP path also returns a block page. HTTPS lookups additionally
 * consult DomainCache and fall back to DomainChecker sessions, whose results are cached when they
 * carry a time to live. lastReportTimes is shared by both paths, so a full HTTP URL and an HTTPS
 * host:port are throttled under separate keys.
 */
package app.dorvalor.vpn

import android.text.TextUtils
import app.about.AppInfo
import app.blockpage.BlockPage
import app.blockpage.SyncThrottledCache
import app.config2.BaseConfig
import app.launch.AbTestConfig
import app.zenderen.AndroidUtils
import app.risk.BlockInfo
import app.risk.NetworkConstants
import app.url.utils.UrlUtils
import com.pelsavio.android.base.util.Log
import com.pelsavio.entsecurity.common.vpn.VpnUtil
import com.pelsavio.entsecurity.saas.ztsa.ZtsaHelper
import net.obtedex.DomainCache
import net.obtedex.DomainChecker
import net.obtedex.WhiteDomainList
import app.support.BackgroundExecutor
import monitor.TelemetryReporter
import net.ixletra.callbacks.ScanResultHandler

class ProxyConChecker : ScanResultHandler {

    /**
     * Maps a URL or host:port string to the epoch-millisecond time a blocked notification was last
     * scheduled for it; nothing here removes entries.
     */
    @JvmField
    val lastReportTimes = HashMap<String, Long>()

    /**
     * Returns the block page from resolveRedirectUrl for a blocked URL. It returns null when the
     * URL is allowed, the app is unsupported or the check throws.
     */
    override fun resolveName(uid: Int, url: String): String? {
        val t1 = System.currentTimeMillis()
        // never proxy the product's own service domains, told by the host, not the path or query
        if (UrlUtils.hostOf(url).contains(".vendor.example")) return null
        val appName = VpnUtil.getPackageForUid(uid)
        if (!VpnUtil.isInSupportedApps(appName)) {
            return null
        }
        try {
            val hostName = resolveRedirectUrl(uid, url)
            val t2 = System.currentTimeMillis()
            Log.warn(TAG, "checkHttpNeedRedirectUrl cost ${t2 - t1}, ${VpnUtil.getPackageForUid(uid)} ($uid), $url")
            return hostName
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * Returns true only for a blocked HTTPS verdict; an empty entry, an unsupported app or any
     * exception gives false.
     */
    override fun check(uid: Int, domainWithPort: String): Boolean {
        val t1 = System.currentTimeMillis()
        try {
            if (domainWithPort.isEmpty()) return false
            // never proxy the product's own service domains
            if (domainWithPort.contains(".vendor.example")) return false
            val appName = VpnUtil.getPackageForUid(uid)
            if (!VpnUtil.isInSupportedApps(appName)) {
                return false
            }
            val blockInfo = resolveHttpsEntry(uid, domainWithPort)
            var needBlock = blockInfo?.isBlocked() ?: false
            // report url
            if (needBlock && isReportDue(domainWithPort)) {
                lastReportTimes[domainWithPort] = System.currentTimeMillis()
                BackgroundExecutor.execute {
                    val pn = splitDomainPort(domainWithPort)
                    var url = domainWithPort
                    if (pn.second == 443) {
                        url = pn.first
                    }
                    url = "https://$url"
                    VpnUtil.showBlockedNotification(AppInfo.appContext, url, blockInfo)
                }
            }
            TelemetryReporter.onDomainAccessed(VpnUtil.getPackageForUid(uid), domainWithPort, blockInfo)
            if (needBlock) {
                TelemetryReporter.onDomainDetected(VpnUtil.getPackageForUid(uid), domainWithPort, blockInfo)
            }
            val t2 = System.currentTimeMillis()
            Log.warn(TAG, "checkHttpsNeedBlock cost ${t2 - t1}, ${VpnUtil.getPackageForUid(uid)} ($uid), $domainWithPort")
            return needBlock
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * The dispatcher always receives the full URL; only the bypass decision uses the host part
     * extracted below.
     */
    fun resolveRedirectUrl(uid: Int, url: String): String? {
        var pureUrl = url
        val index = pureUrl.indexOf("://")
        if (index > 0) {
            val hostEnd = pureUrl.indexOf("/", index + 3)
            pureUrl = pureUrl.substring(index + 3, if (hostEnd < 0) pureUrl.length else hostEnd)
        }
        // Bypass precedence is rate limiting first, then the white list, then a literal IP host
        // when the A/B flag is on; the bypass string only labels the log line.
        var isWhiteDomain = DomainCache.isRateLimited(uid)
        var bypass = "TrafficController"
        if (!isWhiteDomain && WhiteDomainList.isWhiteDomain(pureUrl)) {
            isWhiteDomain = true
            bypass = "WhiteDomain"
        }
        if (!isWhiteDomain && AbTestConfig.isWrsChkOnlyKnownHost()) {
            isWhiteDomain = ZtsaHelper.isIpAddress(splitDomainPort(pureUrl).first)
            if (isWhiteDomain) {
                bypass = "ip"
            }
        }
        if (isWhiteDomain) {
            Log.info(TAG, "$bypass bypass $url")
        }
        // The negated bypass decision is passed as the fifth checkUrl argument, and the other
        // arguments are fixed for the HTTP path.
        val blockInfo = BaseConfig.getInstance().dispatcher.checkUrl(
            url, false, VpnUtil.defaultProxyPort, true, !isWhiteDomain,
            -1, true, "http", VpnUtil.getPackageForUid(uid), false
        )
        val blocked = blockInfo?.isBlocked() ?: false
        // report url access
        TelemetryReporter.onDomainAccessed(VpnUtil.getPackageForUid(uid), url, blockInfo)
        if (blocked) {
            TelemetryReporter.onDomainDetected(VpnUtil.getPackageForUid(uid), url, blockInfo)
            // report dangerous url
            if (isReportDue(url)) {
                lastReportTimes[url] = System.currentTimeMillis()
                BackgroundExecutor.execute {
                    VpnUtil.showBlockedNotification(AppInfo.appContext, url, blockInfo)
                }
            }
            SyncThrottledCache.syncThrottled(AppInfo.appContext, true, VpnUtil.getPackageForUid(uid), url, blockInfo)
            // The caller, resolveName, hands this page back in place of the blocked content.
            return BlockPage.createOnlineBlockPage(AppInfo.appContext, url, blockInfo)
        }
        return null
    }

    /**
     * Builds the HTTPS verdict for a host:port entry, returning null for empty input or for an IP
     * host bypassed under the A/B flag.
     */
    fun resolveHttpsEntry(uid: Int, domainNamePort: String): BlockInfo? {
        if (TextUtils.isEmpty(domainNamePort)) return null
        val pn = splitDomainPort(domainNamePort)
        if (AbTestConfig.isWrsChkOnlyKnownHost() && ZtsaHelper.isIpAddress(pn.first)) {
            Log.info(TAG, "ip bypass $domainNamePort")
            return null
        }
        var url = domainNamePort
        val port = pn.second
        if (port == 443) {
            url = pn.first
        }
        url = "https://$url"
        val dispatcher = BaseConfig.getInstance().dispatcher
        // Assigned once on each branch below. White-listed hosts still reach checkUrl, but with
        // false as the fifth argument, and they skip the cache and session lookup.
        val blockInfo: BlockInfo?
        if (WhiteDomainList.isWhiteDomain(pn.first)) {
            Log.info(TAG, "WhiteDomain bypass $domainNamePort")
            blockInfo = dispatcher.checkUrl(
                url, false, VpnUtil.defaultProxyPort, true,
                false, port, true, "https", VpnUtil.getPackageForUid(uid), false
            )
        } else {
            // The fifth checkUrl argument ends up true only when the uid is not rate limited and
            // DomainCache has no entry for this exact host:port string.
            val useBaseResult = !DomainCache.isRateLimited(uid)
            if (!useBaseResult) {
                Log.info(TAG, "TrafficController bypass $domainNamePort")
            }
            val cachedResult = DomainCache.lookup(domainNamePort)
            var isWhiteDomain = useBaseResult
            if (cachedResult != null) {
                isWhiteDomain = false
            }
            val baseResult = dispatcher.checkUrl(
                url, false, VpnUtil.defaultProxyPort,
                true, isWhiteDomain, port, true, "https", VpnUtil.getPackageForUid(uid), false
            )
            // If the base result is invalid, the true case opens a DomainChecker session and
            // caches it only when its timeToLive is positive. The false case rebuilds a verdict
            // from the cached NetworkConstants and records the block against this URL and port.
            if (!baseResult.isValid()) {
                if (isWhiteDomain) {
                    blockInfo = DomainChecker.acquireSession(domainNamePort, port, uid)
                    if (blockInfo != null && blockInfo.timeToLive > 0) {
                        val nc = NetworkConstants(blockInfo)
                        DomainCache.store(domainNamePort, nc)
                    }
                } else {
                    blockInfo = BlockInfo(cachedResult)
                    blockInfo.recordBlock(url, port, true)
                    Log.info(
                        TAG,
                        "base result for $domainNamePort, blocked: ${
                            blockInfo.isBlocked()
                        }, $blockInfo"
                    )
                }
            } else {
                blockInfo = baseResult
            }
        }
        if (blockInfo?.isBlocked() ?: false) {
            SyncThrottledCache.syncThrottled(
                AppInfo.appContext,
                true,
                VpnUtil.getPackageForUid(uid),
                url,
                blockInfo
            )
        }
        return blockInfo
    }

    /**
     * True when more than 15000 ms have passed since the last notification for this exact key; an
     * unseen key reads as time zero, so it is always due.
     */
    fun isReportDue(url: String): Boolean {
        val now = System.currentTimeMillis()
        val lastReportTime = lastReportTimes[url] ?: 0L
        val duration = now - lastReportTime
        return duration > 15000
    }

    /**
     * Splits at the last colon only when it lies after any closing bracket. So "a.com:8443" gives
     * ("a.com", 8443), "[::1]:443" gives ("[::1]", 443), and "[::1]" or "a.com" keep port -1.
     */
    fun splitDomainPort(domainNamePort: String): Pair<String, Int> {
        var port = -1
        val indexOfIPv6Reference = domainNamePort.lastIndexOf("]")
        val indexOfPort = domainNamePort.lastIndexOf(":")
        var pureDomainName: String = domainNamePort
        if (indexOfPort > 0 && indexOfPort > indexOfIPv6Reference) {
            pureDomainName = domainNamePort.substring(0, indexOfPort)
            port = AndroidUtils.safeParseInt(domainNamePort.substring(indexOfPort + 1))
        }
        return Pair(pureDomainName, port)
    }

    companion object {
        private const val TAG = "Ztsa.ProxyConChecker"
    }
}
