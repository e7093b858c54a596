/*
 * Rates the URL through UrlRatingChecker, passing the entry along with the server, timeout and
 * source taken from checkParam.
 */
package app.urlcheck.checker

import app.wtp.WtpHelper
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_FALSE
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_TRUE
import app.risk.BlockInfo
import app.risk.UrlInfo
import urlcheck.UrlRatingChecker
import webcache.CheckParam
import webcache.UrlCache
import webcache.UrlChecker

public class ScanResultChecker(val cacher: UrlCache) : UrlChecker {

    override fun check(urlInfo: UrlInfo?, wuEntry: BlockInfo, checkParam: CheckParam): CheckResult {
        // A null URL is never rated and is never cached.
        urlInfo ?: return RESULT_FALSE

        val isUrlBlocked = UrlRatingChecker.checkUrl(
            urlInfo.url,
            urlInfo.port,
            wuEntry,
            WtpHelper.getServer2(checkParam.isUsingServer2),
            checkParam.httpTimeout,
            checkParam.source
        )

        // Only blocked results are cached, so an allowed URL is rated again on its next check.
        if (isUrlBlocked) {
            cacher.put(urlInfo.url, urlInfo.port, urlInfo.specifiedPort, wuEntry)
        }

        return if (isUrlBlocked) RESULT_TRUE else RESULT_FALSE
    }
}
