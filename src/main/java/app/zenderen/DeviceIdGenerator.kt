package app.zenderen

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.NetworkInterface
import java.util.UUID
import com.pelsavio.unified.helpers.PreferenceStore

/**
 * Device identity and device-state checks (root, developer options, USB debugging, screen lock).
 */
object DeviceIdGenerator {
    private val SU_PATHS = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
        "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/su/bin/su"
    )

    @JvmStatic
    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || SU_PATHS.any { File(it).exists() }

    @JvmStatic
    fun isDevelopmentModeEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    @JvmStatic
    fun isAdbEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

    /** A PIN, pattern or password protects the device. */
    @JvmStatic
    fun isLockScreenEnabled(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    @JvmStatic
    fun isDeviceLocked(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceLocked

    @JvmStatic
    fun isManufacturer(name: String): Boolean = Build.MANUFACTURER.equals(name, ignoreCase = true)

    @JvmStatic
    fun isChromebook(): Boolean =
        GlobalState.context?.packageManager?.hasSystemFeature("org.chromium.arc") == true

    @JvmStatic
    fun isWindowsAndroidSubsystem(): Boolean = Build.MODEL.startsWith("Subsystem for Android")

    /** MAC address of wlan0 as upper-case hex pairs, or null when there is none. */
    @JvmStatic
    fun getWifiMac(context: Context): String? {
        val mac = NetworkInterface.getByName("wlan0")?.hardwareAddress ?: return null
        return mac.joinToString(":") { String.format("%02X", it) }
    }

    /** A new device id: a name-based UUID of ANDROID_ID, or a random UUID when that is unset. */
    @JvmStatic
    fun generate(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return if (androidId.isNullOrEmpty()) UUID.randomUUID().toString()
        else UUID.nameUUIDFromBytes(androidId.toByteArray()).toString()
    }

    /** Whether the device already has its (MDM) device id; nothing is generated here. */
    @JvmStatic
    fun hasId(context: Context): Boolean = !PreferenceStore.getMdmDeviceId().isNullOrEmpty()
}
