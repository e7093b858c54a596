/*
 * Runs URLs from the accessibility, notification and VPN paths through CheckerCore. Each entry
 * point cleans or converts the URL and parses it into url info. It then fills a new BlockInfo with
 * the package, protocol and source, builds a positional CheckParam and calls CheckerCore.check
 * with all three. The accessibility and notification paths then post a BlockEvent or
 * NotificationEvent on the default EventBus. The VPN path returns the BlockInfo instead.
 * checkUrlAsync runs the notification path on a shared pool.
 */
package app.wtp

import android.text.TextUtils
import wtpcore.Dispatcher
import app.checker.CheckerCore
import webcache.CheckParam as UrlParams
import app.event.BlockEvent
import app.event.NotificationEvent
import app.helper.BlockUtils
import app.crypto2.UrlUtils as UrlInfoStore
import app.url.utils.UrlUtils
import app.risk.BlockInfo
import app.evdevan.WtpPreferences
import app.zenderen.StringUtils
import com.pelsavio.android.base.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object UrlChecker : Dispatcher {

    /**
     * At most three checks run at once; further ones wait in the pool's unbounded queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    override fun checkAccessibilityUrl(pkgName: String, url: String): Boolean {
        // The scheme and the host below are both taken from this cleaned string, not from the raw
        // url.
        val urlClean = StringUtils.deleteControlCharacters(url)

        val entry = BlockInfo()
        entry.packageName = pkgName
        entry.protocol = UrlUtils.getScheme(urlClean)
        entry.source = "Accessibility"

        // A URL without a host gives an empty domain. It is still parsed and checked, and it is
        // also passed as the second CheckParam argument.
        val domainUrl = UrlInfoStore.getHostFromUrl(urlClean) ?: ""
        val urlInfo = UrlInfoStore.parseUrlInfo(domainUrl)

        val wrsCheckParams = UrlParams(
            false,
            domainUrl,
            10000,
            true,
            true,
            true,
            10,
            false,
        )

        val isBlock = CheckerCore.check(urlInfo, entry, wrsCheckParams)

        // The event is posted only when BlockUtils judges the filled entry blocked. The return
        // value is CheckerCore's own result, which is computed separately.
        if (BlockUtils.isBlocked(pkgName, entry))
        {
            val check4Measuring = true
            val eventBlock = BlockEvent(pkgName, domainUrl, entry, check4Measuring)
            org.greenrobot.eventbus.EventBus.getDefault().post(eventBlock)
        }

        return isBlock
    }

    override fun checkUrlForNotification(
        pkgName: String?,
        domareUrl: String?,
        protocal: String?,
        capaTyp: Int,
        moudleName: String?
    ): Boolean {

        Log.debug("checkUrl : $domareUrl")

        // Null or empty input returns false at once, and no event is posted.
        if (TextUtils.isEmpty(domareUrl)) return false

        val domareUrlClean = StringUtils.deleteControlCharacters(domareUrl)

        // Internal URLs return false before any check is made or any event is posted.
        if (UrlUtils.isInternalUrl(domareUrlClean)) {

            Log.info("showing block page")

            return false
        }

        val domainUrl = UrlInfoStore.getHostFromUrl(domareUrlClean)
        // The whitelist is consulted only when moudleName is null or empty, and then pkgName must
        // be non-null or the !! throws. A call that carries a module name is never treated as
        // whitelisted.
        val isWhiteList = if (moudleName.isNullOrEmpty()) WtpSdk.isWhitelisted(pkgName!!) else false
        var isPreQueried: String? = null
        val domareFinal: String?

        if (isWhiteList.not()) {
            // The ASCII form is used when it is non-empty, otherwise the host itself. For example,
            // an empty conversion makes domareFinal equal domainUrl and leaves isPreQueried null.
            var converted: String? = UrlUtils.toAsciiUrl(domainUrl)
            Log.debug("after converted: $converted")

            if (TextUtils.isEmpty(converted)) {
                converted = domainUrl
            }

            domareFinal = converted

            // Only when conversion changed the host does the parsed url of the original host go to
            // CheckParam as its second argument.
            if (domareFinal != domainUrl) {
                isPreQueried = UrlInfoStore.parseUrlInfo(domainUrl!!).url
            }
        } else {
            // A whitelisted host is expanded instead of converted, and isPreQueried stays null.
            domareFinal = UrlUtils.expandShortUrl(domainUrl!!)
        }

        Log.info("check url by wrs server or cache: $domareFinal")

        val urlInfo = UrlInfoStore.parseUrlInfo(domareFinal!!)

        val entry = BlockInfo()
        entry.packageName = pkgName
        entry.protocol = protocal
        entry.source = if (moudleName.isNullOrEmpty()) "Accessibility" else "Notification"

        // The first argument is true exactly when the call is not whitelisted. The sixth is forced
        // to true for whitelisted calls and otherwise follows WtpPreferences. capaTyp is passed
        // through unchanged.
        val wrsCheckParams = UrlParams(
            !isWhiteList,
            isPreQueried,
            10000,
            true,
            true,
            isWhiteList || WtpPreferences.isWrsFilterUntested(),
            capaTyp,
            false,
        )

        val isBlock = CheckerCore.check(urlInfo, entry, wrsCheckParams)

        // A null or empty moudleName selects the accessibility branch, whose BlockEvent carries
        // BlockUtils.isBlocked as its flag. Any other value sends a NotificationEvent carrying the
        // module name.
        val check4Measuring = moudleName.isNullOrEmpty()
        if (!check4Measuring) {
            val eventBlock = NotificationEvent(moudleName, pkgName!!, domareFinal, entry)
            org.greenrobot.eventbus.EventBus.getDefault().post(eventBlock)
        }
        else {
            val isShowBlockPg = BlockUtils.isBlocked(pkgName!!, entry)
            org.greenrobot.eventbus.EventBus.getDefault().post(
                BlockEvent(
                    pkgName,
                    domareFinal,
                    entry,
                    isShowBlockPg
                )
            )
        }

        return isBlock
    }

    // Uses the interface's default module name
    private fun runCheck(
        pkgName: String?, url: String?, protocol: String?, whiteList: Int
    ) {
        // whiteList is passed in the capaTyp position, so it reaches the CheckParam field that
        // checkAccessibilityUrl fills with 10.
        checkUrlForNotification(pkgName, url, protocol, whiteList)
    }

    override fun checkUrlAsync(
        pkgName: String?,
        url: String?,
        protocol: String?,
        whiteList: Int
    ) {
        // Returns before the check runs. Its boolean result is dropped, and only the event posted
        // from the pool thread reports the outcome.
        executor.execute { runCheck(pkgName, url, protocol, whiteList) }
    }

    override fun checkUrl(
        url: String,
        isBlock: Boolean,
        ruleType: Int,
        checkWhitelist: Boolean,
        filterList: Boolean,
        tfCode: Int,
        isWrsFilterUntested: Boolean,
        protocol: String,
        pkgName: String,
        isVpnClosed: Boolean
    ): BlockInfo {

        // toAsciiUrl must return non-null here, or the !! throws before any check is made.
        val urlNormalized = UrlUtils.toAsciiUrl(url)

        // A positive tfCode replaces the port and marks it as specified; zero or a negative value
        // keeps the parsed port. For example, tfCode 8080 sets port 8080 and specifiedPort to
        // true.
        val urlInfo = UrlInfoStore.parseUrlInfo(urlNormalized!!).apply {
            if (tfCode > 0) {
                port = tfCode
                specifiedPort = true
            }
        }

        val entry = BlockInfo()
        entry.packageName = pkgName
        entry.protocol = protocol
        entry.source = "VPN"

        val wrsCheckParams = UrlParams(
            true,
            null,
            ruleType,
            checkWhitelist,
            filterList,
            isWrsFilterUntested,
            10,
            isVpnClosed
        )

        // The boolean result is ignored. The caller gets the same entry object that was handed to
        // the check, with whatever the check wrote into it.
        CheckerCore.check(urlInfo, entry, wrsCheckParams)

        return entry
    }

}
