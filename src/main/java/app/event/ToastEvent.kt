/*
 * Wraps a package name for a toast event, with a toString for log lines.
 */
package app.event

class ToastEvent(val pkgName: String) {
    override fun toString(): String {
        return "pkgName: $pkgName"
    }
}
