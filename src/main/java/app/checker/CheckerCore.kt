package app.checker

import app.risk.BlockInfo
import app.risk.UrlInfo
import app.urlcheck.checker.CacheLookupChecker
import app.urlcheck.checker.CheckerChain
import app.urlcheck.checker.ExceptionListChecker
import app.urlcheck.checker.FeatureDemoChecker
import app.urlcheck.checker.MdmExceptionChecker
import app.urlcheck.checker.ParentControlChecker
import app.urlcheck.checker.ScanResultChecker
import app.urlcheck.checker.TempWhiteListChecker
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_FALSE
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_TRUE
import webcache.CheckParam
import webcache.UrlCache

/**
 * Runs the checker chain: the lists first (temp allow, exceptions, MDM, feature demo), then the
 * rating from the cache or else the rating server, then the parental-control and reputation rules.
 */
object CheckerCore {

    @JvmField
    val cache = UrlCache()

    private val listChain = CheckerChain(
        listOf(TempWhiteListChecker(cache), ExceptionListChecker(), MdmExceptionChecker(), FeatureDemoChecker())
    )
    private val ratingChain = CheckerChain(listOf(CacheLookupChecker(cache), ScanResultChecker(cache)))
    private val rules = ParentControlChecker()

    /**
     * Returns true when the URL is blocked; entry holds the rating and the block reason.
     */
    fun check(urlInfo: UrlInfo?, entry: BlockInfo, params: CheckParam): Boolean {
        when (listChain.check(urlInfo, entry, params)) {
            RESULT_TRUE -> return true
            RESULT_FALSE -> return entry.isBlocked()
            else -> {}
        }
        ratingChain.check(urlInfo, entry, params)
        return rules.check(urlInfo, entry, params) == RESULT_TRUE
    }
}
