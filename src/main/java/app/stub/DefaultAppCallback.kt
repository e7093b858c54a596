package app.stub

import app.scan2.AppPrivacyInfo
import app.scan3.EngineListener

class DefaultAppCallback : EngineListener {

    override val isEnabled = true
    override val isActive = true
    override fun getStatus() = 0
    override fun getLabel(): String? = null
    override fun getName(): String?  = null
    override val isBlocked = false
    override fun onReset() {}

    override fun onAppInstalled(appInfo: AppPrivacyInfo, packageName: Int) {}

}
