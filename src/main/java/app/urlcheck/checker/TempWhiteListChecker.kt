package app.urlcheck.checker

import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_FALSE
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_UNKNOW
import app.risk.BlockInfo
import app.risk.UrlInfo
import webcache.CheckParam
import webcache.UrlCache
import webcache.UrlChecker

/**
 * When a forced update is requested, the entry is refilled from the cache and the temp white list is not checked.
 */
public class TempWhiteListChecker(val cacher: UrlCache) : UrlChecker {

    /**
     * A null urlInfo returns RESULT_UNKNOW so the chain continues.
     */
    override fun check(urlInfo: UrlInfo?, wuEntry: BlockInfo, checkParam: CheckParam): CheckResult {
        urlInfo ?: return RESULT_UNKNOW

        // A forced update refills wuEntry from the cache and returns before the white list lookup.
        if (checkParam.isForceUpdate) {
            cacher.fillEntry(urlInfo.url, urlInfo.port, urlInfo.specifiedPort, wuEntry)
            return RESULT_FALSE
        }
        // The white list lookup uses the host alone, ignoring port and scheme.
        if (cacher.isWhiteListed(urlInfo.host)) {
            Log.error("In temp white list")
            return RESULT_FALSE
        }

        return RESULT_UNKNOW
    }
}
