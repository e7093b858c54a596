/*
 * Declares where the scan engine gets its starting settings and provides a static installer that
 * copies the host's policy, status, message listener, options and this initializer into
 * AppSettings; install must run before any code reads those fields.
 */
package agent.core

import model.AgentOptions
import model.MessageListener
import model.PolicyConfig
import model.StatusProvider
import scanconfig.EngineConfig

interface AgentInitializer {
    /** The settings the scan engine starts with (ScanInitializer reads it as AppSettings.getEngineSettings()). */
    fun getEngineConfig(): EngineConfig

    object Installer {
        @JvmStatic
        fun install(
            agentInitializer: AgentInitializer,
            policyConfig: PolicyConfig,
            licenseManager: StatusProvider,
            fcmHandler: MessageListener,
            options: AgentOptions?
        ) {
            AppSettings.sFcmHandler = fcmHandler
            AppSettings.sLicenseManager = licenseManager
            AppSettings.sPolicyConfig = policyConfig
            AppSettings.options = options
            // Assigned last; getEngineSettings() throws until this line has run.
            AppSettings.engineSettings = agentInitializer
        }
    }
}
