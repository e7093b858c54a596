package webcache

import app.risk.BlockInfo
import app.risk.UrlInfo
import com.pelsavio.tmmssuite.wtp.urlcheck.CheckResult

/**
 * One step of the URL checker chain; it may fill the shared entry.
 */
interface UrlChecker {
    fun check(urlInfo: UrlInfo?, wuEntry: BlockInfo, checkParam: CheckParam): CheckResult
}
