/*
 * Answers every EngineListener query with a fixed value (stopped, ready, version 0, no extras, no
 * callbacks) and ignores scan starts and submissions.
 */
package app.stub

import app.scan2.AppPrivacyInfo
import app.scan3.EngineListener

class DefaultAppCallback : EngineListener {

    override fun isStopped() = true
    override fun isReady() = true
    override fun getExtraRulesVersion() = 0
    override fun getExtraGpUrls(): String? = null
    override fun getExtraRuleConditions(): String?  = null
    override fun getCallbacks() = false
    override fun startScan() {}

    override fun submit(appInfo: AppPrivacyInfo, packageName: Int) {}

}
