package wtpcore

import app.risk.BlockInfo

/**
 * Rates URLs for web threat protection; UrlChecker is the one implementation.
 */
interface Dispatcher {
    fun checkAccessibilityUrl(pkgName: String, url: String): Boolean

    fun checkUrlForNotification(
        pkgName: String?,
        domareUrl: String?,
        protocal: String?,
        capaTyp: Int,
        moudleName: String? = null
    ): Boolean

    fun checkUrlAsync(pkgName: String?, url: String?, protocol: String?, whiteList: Int)

    fun checkUrl(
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
    ): BlockInfo
}
