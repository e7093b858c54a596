package callback

/**
 * The Wi-Fi alert state, as WifiCheckService shows it: whether an issue was found, its source,
 * the certificate issue, and the network's state.
 */
class WifiCheckCallback(
    val isIssueDetected: Boolean,
    val alertSource: String?,
    val certIssue: String?,
    val isInternetBlocked: Boolean,
    val isEncryptIssue: Boolean,
    val isEncrypted: Boolean
)
