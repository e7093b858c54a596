/*
 * Declares what a scan engine asks its host for: extra rule data, readiness and stop state, and
 * ways to submit an app or start a scan.
 */
package app.scan3

import app.scan2.AppPrivacyInfo

interface EngineListener {
    fun getExtraGpUrls(): String?
    fun getExtraRulesVersion(): Int
    fun getExtraRuleConditions(): String?
    fun isStopped(): Boolean
    fun isReady(): Boolean
    fun getCallbacks(): Boolean
    fun submit(binder: AppPrivacyInfo, flags: Int)
    fun startScan()
}
