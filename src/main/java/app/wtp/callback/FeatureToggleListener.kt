/*
 * Callback contract for switching each protection feature on or off individually.
 */
package app.wtp.callback

interface FeatureToggleListener {
    fun setWebProtection(enabled: Boolean)
    fun setUrlFilter(enabled: Boolean)
    fun setAdBlock(enabled: Boolean)
    fun setPhishingCheck(enabled: Boolean)
    fun setNotification(enabled: Boolean)
}
