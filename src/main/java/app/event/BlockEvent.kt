/*
 * Carries one URL check result for a package to WtpEventObserver.onMessageEvent; toString supplies
 * its log line.
 */
package app.event

import app.risk.BlockInfo

class BlockEvent(
    val pkgName: String,
    val url: String,
    val entry: BlockInfo,
    val needReport: Boolean
) {
    override fun toString(): String {
        return "pkgName: $pkgName, url: $url, entry: [$entry], needReport: [$needReport]"
    }
}
