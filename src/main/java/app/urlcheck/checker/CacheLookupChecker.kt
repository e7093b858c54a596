/*
 * Reports RESULT_TRUE only when the cache fills the block entry for the URL and its ports; a null
 * URL counts as a miss.
 */
package app.urlcheck.checker

import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_FALSE
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_TRUE
import app.risk.BlockInfo
import app.risk.UrlInfo
import webcache.CheckParam
import webcache.UrlCache
import webcache.UrlChecker

class CacheLookupChecker(val cacher: UrlCache) : UrlChecker {

    override fun check(urlInfo: UrlInfo?, wuEntry: BlockInfo, checkParam: CheckParam): CheckResult {
        urlInfo ?: return RESULT_FALSE

        // The && short-circuits, so with caching off the cache is never read and the entry is left
        // unchanged.
        val hit = checkParam.isCacheEnabled && cacher.fillEntry(urlInfo.url, urlInfo.port, urlInfo.specifiedPort, wuEntry)
        return if(hit) RESULT_TRUE else RESULT_FALSE
    }
}
