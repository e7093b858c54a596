/*
 * Carries one Wi-Fi check result: boolean flags plus nullable MITM type and issuer strings.
 */
package app.wifi3

data class WifiCheckerAlertEvent(
    val status: Boolean,
    val mitmType: String?,
    val issuer: String?,
    val isCaptivePortal: Boolean,
    val isInterAccess: Boolean,
    val isEncrypt: Boolean
)
