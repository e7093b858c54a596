/*
 * Sets exception flags and block types on the entry from the shared URL matcher, using the host
 * and client id as keys. Lists 1 and 0 set the two exception flags independently, and only a match
 * on both answers RESULT_TRUE. Otherwise it may set a block type from list 3 or list 2 when that
 * feature is enabled and not excepted, and it answers RESULT_FALSE.
 */
package app.urlcheck.checker

import android.text.TextUtils
import app.urlfilter.UrlMatcher
import app.evdevan.WtpPreferences
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_FALSE
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_TRUE
import app.risk.BlockInfo
import app.risk.UrlInfo
import webcache.CheckParam
import webcache.UrlChecker

class ExceptionListChecker : UrlChecker {

    private val exceptionList = UrlMatcher.getInstance()

    override fun check(urlInfo: UrlInfo?, wuEntry: BlockInfo, checkParam: CheckParam): CheckResult {
        // Check exception list first.
        val host: String? = urlInfo?.host
        val clientId: String? = checkParam.clientId
        TextUtils.isEmpty(host)

        if (exceptionList.matchesAny(1, host, clientId)) {
            wuEntry.pcException = true
            Log.debug("PC exception: $host")
        }

        if (exceptionList.matchesAny(0, host, clientId)) {
            wuEntry.wrsException = true
            Log.debug("WRS exception: $host")
        }

        if (wuEntry.pcException && wuEntry.wrsException) {
            return RESULT_TRUE
        }

        // List 3 is checked before list 2, so a host on both gets block type 3 and list 2 is never
        // consulted.
        if (WtpPreferences.isPcEnabled() && !wuEntry.pcException
            && exceptionList.matchesAny(3, host, clientId)
        ) {
            wuEntry.blockedType = 3
            Log.debug("PC blacklist: $host")
            return RESULT_FALSE
        }

        if (WtpPreferences.isWrsEnabled() && !wuEntry.wrsException
            && exceptionList.matchesAny(2, host, clientId)
        ) {
            wuEntry.blockedType = 2
            return RESULT_FALSE
        }

        return RESULT_FALSE
    }
}
