/*
 * Holds nullable app and device names plus show and track flags, printed by toString for logs.
 */
package app.event

class PopupEvent(
    val appName: String?, val devName: String?,
    val show: Boolean, val track: Boolean
) {
    override fun toString(): String {
        return "appName: $appName, devName: $devName, show: $show, track: $track"
    }
}
