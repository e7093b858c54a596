/*
 * Runs a list of checkers in order on one shared block entry and turns their answers into a block
 * decision. Each checker may write into the entry, so later checkers and the chain's own blocked
 * test see those writes. The first checker that decides ends the run.
 */
package app.urlcheck.checker

import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_FALSE
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_TRUE
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_UNKNOW
import app.risk.BlockInfo
import app.risk.UrlInfo
import webcache.CheckParam
import webcache.UrlChecker

class CheckerChain(val checkers : List<UrlChecker>) : UrlChecker {

    override fun check(urlInfo: UrlInfo?, wuEntry: BlockInfo, checkParam: CheckParam): CheckResult {
        // Think that URL is not in the white list and the black list
        var result = RESULT_UNKNOW
        urlInfo ?: return result

        for (checker in checkers) {
            result = checker.check(urlInfo, wuEntry, checkParam)
            // The chain inverts meanings: a checker's TRUE becomes the chain's FALSE, and a
            // blocked entry becomes the chain's TRUE.
            if (result == RESULT_TRUE) {
                // If match white list.
                Log.info("In checkUrl, " + checker.javaClass + " white list contains the Url: " + urlInfo.url)
                return RESULT_FALSE
            } else if (wuEntry.isBlocked) {
                Log.info("In checkUrl, " + checker.javaClass + " black list contains the Url: " + urlInfo.url)
                return RESULT_TRUE
            }
        }
        // This is reached when no checker decided, which includes an empty list.
        return RESULT_UNKNOW
    }
}
