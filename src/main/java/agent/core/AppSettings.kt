/*
 * Holds process-wide agent state in static fields that AgentInitializer.Installer.install fills.
 * Reading a lateinit field or calling getEngineSettings() before install throws. The two policy
 * checks delegate to sPolicyConfig, so they fail the same way until it is set.
 */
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
     * Installer.install does not assign this field, so reading it throws
     * UninitializedPropertyAccessException until something sets it.
     */
    @JvmStatic
    lateinit var sUnifiedAgent: AppCallbacks

    @JvmStatic
    lateinit var sPolicyConfig: PolicyConfig

    @JvmStatic
    lateinit var sLicenseManager: StatusProvider

    @JvmStatic
    lateinit var sFcmHandler: MessageListener

    internal var engineSettings: AgentInitializer? = null

    /**
     * The !! turns an unset engineSettings into a NullPointerException rather than a null result.
     */
    @JvmStatic
    fun getEngineSettings(): AgentInitializer = engineSettings!!

    /** Receives the device-admin callbacks (XdrDeviceAdminReceiver); none until a product sets it. */
    private var deviceAdminListener: listeners.DeviceAdminListener? = null

    @JvmStatic
    fun getDeviceAdminListener(): listeners.DeviceAdminListener? = deviceAdminListener

    @JvmStatic
    fun setDeviceAdminListener(listener: listeners.DeviceAdminListener?) {
        deviceAdminListener = listener
    }

    fun isSecureAccessEnabled(): Boolean = sPolicyConfig.isSecureAccessEnabled()

    fun isProtectionEnabled(): Boolean = sPolicyConfig.isProtectionEnabled()
}
