package agent.core

import model.AgentOptions
import model.AppCallbacks
import model.MessageListener
import model.PolicyConfig
import model.StatusProvider

object AppSettings {

    @JvmStatic
    var options: AgentOptions? = null

    /**
     * Installer.install does not set this, so it must be assigned separately before its first
     * read.
     */
    @JvmStatic
    lateinit var sUnifiedAgent: AppCallbacks

    @JvmStatic
    lateinit var sPolicyConfig: PolicyConfig

    @JvmStatic
    lateinit var sLicenseManager: StatusProvider

    @JvmStatic
    lateinit var fcmHandler: MessageListener
}
