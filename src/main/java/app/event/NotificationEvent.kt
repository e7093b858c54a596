/*
 * Holds a notification key with a block's package, URL and BlockInfo; toString leaves the key out.
 */
package app.event

import app.risk.BlockInfo

class NotificationEvent(
    val notificationKey: String,
    val pkgName: String,
    val url: String,
    val entry: BlockInfo
) {
    override fun toString(): String {
        return "pkgName: $pkgName, url: $url, entry: [$entry]"
    }
}
