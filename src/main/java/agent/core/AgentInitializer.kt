package agent.core

import model.AgentOptions
import model.MessageListener
import model.PolicyConfig
import model.StatusProvider

interface AgentInitializer {
    object Installer {
        @JvmStatic
        fun install(
            agentInitializer: AgentInitializer,
            policyConfig: PolicyConfig,
            licenseManager: StatusProvider,
            fcmHandler: MessageListener,
            options: AgentOptions?
        ) {
            // These fill AppSettings' lateinit fields; reading any of them before install runs
            // throws UninitializedPropertyAccessException.
            AppSettings.sFcmHandler = fcmHandler
            AppSettings.sLicenseManager = licenseManager
            AppSettings.sPolicyConfig = policyConfig
            AppSettings.options = options
        }
    }
}
