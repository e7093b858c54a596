/*
 * Applies the MDM lists from the shared URL matcher to the host, and only while isWrsEnabled is
 * on. A match on list 10 sets the WRS exception. Otherwise a match on list 12 sets block type 2.
 * An empty or null host answers RESULT_FALSE without touching the entry.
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

class MdmExceptionChecker : UrlChecker {

    private val exceptionList = UrlMatcher.getInstance()

    override fun check(urlInfo: UrlInfo?, wuEntry: BlockInfo, checkParam: CheckParam): CheckResult {
        // Check exception list first.
        val host: String? = urlInfo?.host
        val clientId: String? = checkParam.clientId
        if (TextUtils.isEmpty(host)) {
            return RESULT_FALSE
        }

        if (WtpPreferences.isWrsEnabled()) {
            if (exceptionList.matchesAny(10, host, clientId)) {
                wuEntry.wrsException = true
                Log.debug("MDM WRS exception: $host")
            }
            if (!wuEntry.wrsException && exceptionList.matchesAny(12, host, clientId)) {
                wuEntry.blockedType = 2
            }
        }

        // A wrsException already set by an earlier checker also yields RESULT_TRUE, even when WRS
        // is disabled.
        return if (wuEntry.wrsException) RESULT_TRUE else RESULT_FALSE
    }
}
