/*
 * Marks a URL as blocked when it contains either of two fixed demo fragments. It acts only when
 * isWrsEnabled is on and the URL is non-empty. In every other case it answers RESULT_UNKNOW, so
 * the chain moves on to the next checker.
 */
package app.urlcheck.checker

import android.text.TextUtils
import app.evdevan.WtpPreferences
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_TRUE
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult.RESULT_UNKNOW
import app.risk.BlockInfo
import app.risk.UrlInfo
import webcache.CheckParam
import webcache.UrlChecker

class FeatureDemoChecker : UrlChecker {

    override fun check(urlInfo: UrlInfo?, wuEntry: BlockInfo, checkParam: CheckParam): CheckResult {
        if (urlInfo == null || !WtpPreferences.isWrsEnabled() || TextUtils.isEmpty(urlInfo.url)) {
            return RESULT_UNKNOW
        }

        val url = urlInfo.url

        // Feature demo pages are always reported with a fixed block result.
        if (url.contains("pelsavio.com/tmms-c/FeatureDemo") || url.contains("tmqa.jp/asec_wtp_demo")) {
            Log.info("feature demo test url:" + urlInfo.url)
            wuEntry.blockedType = 0
            wuEntry.risk = 1
            wuEntry.category = 49
            wuEntry.category = 49
            wuEntry.risk = -1
            return RESULT_TRUE
        }

        return RESULT_UNKNOW
    }
}
