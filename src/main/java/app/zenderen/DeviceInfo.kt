/*
 * Answers questions about the device and installed apps. It finds which packages hold
 * accessibility, device-admin, notification-listener, install or overlay access, whether a package
 * has a permission or a launcher entry, and whether location is on. Each method is stateless and
 * reads from system services through the given Context. The two app-op scans start from
 * AppListUtil's package list and check each entry with AppOpsManager. Every list method returns an
 * empty list rather than null when the system reports nothing.
 */
package app.zenderen

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Collections

object DeviceInfo {
    /**
     * Checks a permission of the calling app itself, not of another package.
     */
    @JvmStatic
    fun hasPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun getAccessibilityServicePackages(context: Context): List<String> {
        // Built in place with apply, the list stays empty when the setting is missing or not 1.
        return mutableListOf<String>().apply {
            // Starts at 0 so that a missing setting is treated as disabled.
            var accessibilityEnabled = 0
            try {
                accessibilityEnabled = Settings.Secure.getInt(
                    context.applicationContext.contentResolver,
                    Settings.Secure.ACCESSIBILITY_ENABLED
                )
                Log.v("isAccessibilityOn", "accessibilityEnabled = $accessibilityEnabled")
            } catch (e: Settings.SettingNotFoundException) {
                Log.e(
                    "isAccessibilityOn", "Error finding setting, default accessibility to not found: "
                            + e.message
                )
            }
            // The enabled-services setting is a ':'-joined list of component names, for example
            // "a.b/.Svc:c.d/c.d.X", which yields [a.b, c.d].
            val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')
            if (accessibilityEnabled == 1) {
                Log.v("isAccessibilityOn", "***ACCESSIBILIY IS ENABLED*** -----------------")
                val settingValue = Settings.Secure.getString(
                    context.applicationContext.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                // The string can be null even while accessibility is on; the list then stays
                // empty.
                settingValue?.let {
                    mStringColonSplitter.setString(it)
                    while (mStringColonSplitter.hasNext()) {
                        val accessibilityService = mStringColonSplitter.next()
                        Log.v(
                            "isAccessibilityOn",
                            "-------------- > accessabilityService :: $accessibilityService"
                        )
                        // Keeps only the text before the first '/', so a package with two enabled
                        // services is added twice.
                        add(accessibilityService.split("/")[0])
                    }
                }
            } else {
                Log.v("isAccessibilityOn", "***ACCESSIBILIY IS DISABLED***")
            }
        }
    }

    @JvmStatic
    fun getDeviceAdminPackages(context: Context): List<String> {
        val mDevicePolicyManager =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // activeAdmins is null when no admin is active, which maps to an empty list.
        val mDeviceAdmins = mDevicePolicyManager.activeAdmins
        return mDeviceAdmins?.map {
            it.packageName
        } ?: Collections.emptyList()
    }

    @JvmStatic
    fun getInstallPermissionPackages(context: Context): List<String> {
        val pm: PackageManager = context.packageManager
        return AppListUtil.getInstalledPackages(context, true)?.filter {
            // The uid is looked up so the app-op check gets a matching uid and package pair.
            val ai: ApplicationInfo = pm.getApplicationInfo(it, PackageManager.GET_META_DATA)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Only MODE_ALLOWED counts, so default, ignored or errored modes exclude the package.
            AppOpsManager.MODE_ALLOWED == appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_REQUEST_INSTALL_PACKAGES,
                ai.uid,
                it
            )
        }?.toList() ?: Collections.emptyList()
    }

    @JvmStatic
    fun getNotificationListenerPackages(context: Context): List<String> {
        // Converted from a set, so the order of packages is not defined.
        return NotificationManagerCompat.getEnabledListenerPackages(context).toList()
    }

    @JvmStatic
    fun getOverlayPermissionPackages(context: Context): List<String> {
        val pm: PackageManager = context.packageManager
        return AppListUtil.getInstalledPackages(context, true)?.filter {
            // Same scan as the install check, but for the draw-over-other-apps op.
            val ai: ApplicationInfo = pm.getApplicationInfo(it, PackageManager.GET_META_DATA)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            AppOpsManager.MODE_ALLOWED == appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                ai.uid,
                it
            )
        }?.toList() ?: Collections.emptyList()
    }

    @JvmStatic
    fun hasPackagePermission(context: Context, packageName: String, permission: String): Boolean {
        val pm: PackageManager = context.packageManager
        // Unlike hasPermission, this asks about the named package rather than the caller.
        return pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isNotLaunchable(context: Context, pkg: String): Boolean {
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setPackage(pkg)
        val pm = context.packageManager
        // Only launcher activities inside the given package are matched.
        val appList = pm.queryIntentActivities(intent, 0)
        return try {
            // next() on an empty result throws NoSuchElementException, which maps to true; any
            // match returns false.
            appList.iterator().next()
            false
        } catch (e: NoSuchElementException) {
            true
        }
    }

    @JvmStatic
    fun isLocationEnabled(ctx: Context): Boolean {
        //此处为android 定位服务
        val locationManager = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // getting GPS status
        val isGPSEnabled = runCatching {
            // A failure querying either provider is printed and counted as disabled.
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                .apply { com.pelsavio.android.base.util.Log.debug("gps_enabled:$this") }
        }.onFailure { it.printStackTrace() }.getOrElse { false }

        val isNetworkEnabled = runCatching {
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                .apply { com.pelsavio.android.base.util.Log.debug("network_enabled:${this}") }
        }.onFailure { it.printStackTrace() }.getOrElse { false }
        // Location counts as on if either the GPS or the network provider is enabled.
        return isGPSEnabled || isNetworkEnabled
    }
}
