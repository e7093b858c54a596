/*
 * Holds one process-wide ClientCallback, null until set, replaced by each assignment.
 */
package app.settings

object CallbackHolder {
    var callback: ClientCallback? = null
}
