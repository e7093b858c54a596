package wifievent

/**
 * The end result of one Wi-Fi check run: the issue found and its source, the network's state and
 * which checks alerted, with the certificate details of a failed pin check.
 */
class WifiEvent(
    val isMitmDetected: Boolean,
    val mitmType: String?,
    val isInternetBlocked: Boolean,
    val isEncrypt: Boolean,
    val isEncryptIssue: Boolean,
    val certIssue: String?,
    val isSslMitm: Boolean,
    val isCertPinFailed: Boolean,
    val isKarmaDetected: Boolean,
    val issuerDn: String?,
    val subjectDn: String?,
    val expireDate: Long,
    val certId: String?
)
