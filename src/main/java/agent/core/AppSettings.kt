package agent.core

import model.AgentOptions
import model.AppCallbacks
import model.MessageListener
import model.PolicyConfig
import model.StatusProvider
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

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
    lateinit var sFcmHandler: MessageListener

    internal var engineSettings: AgentInitializer? = null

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

    // The callers read the fields above under these names too. Each alias forwards every call to
    // the field's current value, so it answers from whatever the product implementation installed
    // (and fails, like the field, while nothing is installed).
    @JvmField val license: StatusProvider = forwardTo { sLicenseManager }
    @JvmField val licenseManager: StatusProvider = forwardTo { sLicenseManager }
    @JvmField val status: StatusProvider = forwardTo { sLicenseManager }
    @JvmField val enrollment: StatusProvider = forwardTo { sLicenseManager }
    @JvmField val enrollInfo: StatusProvider = forwardTo { sLicenseManager }

    @JvmField val policyConfig: PolicyConfig = forwardTo { sPolicyConfig }
    @JvmField val instance: PolicyConfig = forwardTo { sPolicyConfig }
    @JvmField val features: PolicyConfig = forwardTo { sPolicyConfig }
    @JvmField val current: PolicyConfig = forwardTo { sPolicyConfig }
    @JvmField val settings: PolicyConfig = forwardTo { sPolicyConfig }
    @JvmField val config: PolicyConfig = forwardTo { sPolicyConfig }

    @JvmField val actions: AppCallbacks = forwardTo { sUnifiedAgent }
    @JvmField val legacy: AppCallbacks = forwardTo { sUnifiedAgent }

    @JvmStatic
    fun getInstance(): PolicyConfig = instance

    @JvmStatic
    fun getFeatures(): PolicyConfig = features

    fun isSecureAccessEnabled(): Boolean = sPolicyConfig.isSecureAccessEnabled()

    fun isProtectionEnabled(): Boolean = sPolicyConfig.isProtectionEnabled()

    private inline fun <reified T : Any> forwardTo(noinline target: () -> T): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            try {
                method.invoke(target(), *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        } as T
}
