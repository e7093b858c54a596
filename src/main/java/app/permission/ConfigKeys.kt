/*
 * Maps integer action types to permission checks, UI text and icons, report keys and launch
 * intents. getPermissionTypes picks the types that apply under the current policy and SDK level,
 * while getAllPermissionTypes is a fixed list of every reported type. getPermissionStates combines
 * both lists with isGranted into one state string per type. checkPermission is the single
 * dispatcher that turns a type into a grant check, and isGranted supplies it the application
 * context. The start and request methods pass types to SystemActionActivity through the
 * "ACTION_TYPE", "ACTION_TYPE_LIST", "ACTION_KEY" and "ACTION_CONFIRM" extras.
 */
package app.permission

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.about.AppInfo
import app.about.DeviceUtils
import app.zenderen.DeviceIdGenerator
import app.evdevan.WtpPreferences
import agent.core.AppSettings
import com.pelsavio.android.base.accessibility.TmA11yService
import com.pelsavio.android.base.util.Log
import com.pelsavio.entsecurity.R
import com.pelsavio.entsecurity.common.permission.SystemActionActivity
import com.pelsavio.entsecurity.common.service.NotificationMonitor
import com.pelsavio.entsecurity.common.vpn.VpnUtil
import com.pelsavio.unified.helpers.DeviceAdminHelper
import com.pelsavio.unified.helpers.MdmHelper

object ConfigKeys {
    @JvmStatic
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        for (p in permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun getPermissionTypes(): ArrayList<Int> {
        val types = ArrayList<Int>()

        if (AppSettings.sPolicyConfig.isDeviceAdminEnabled() || AppSettings.sPolicyConfig.isDeviceAdminRequired()) { // device admin
            types.add(308)
        }
        if (AppSettings.sPolicyConfig.isStorageEnabled()) {
            // On R (API 30) and later, the all-files access type 306 replaces runtime storage 210,
            // so at most one of the two is added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                types.add(306) // managed storage
            } else {
                types.add(210) // storage
            }
        }
        if (AppSettings.sPolicyConfig.isLocationEnabled() || AppSettings.sPolicyConfig.isLocationLdpEnabled()) { // location, location ldp
            types.add(220)
        }

        if (AppSettings.sPolicyConfig.isPhoneNumberEnabled()) { // phone_number
            types.add(230)
        }

        types.add(307) // battery optimization, always requested
        if (AppSettings.sPolicyConfig.isNotificationAccessEnabled()) { // notification access
            types.add(302)
        }

        if (AppSettings.sPolicyConfig.isDrawOverAppsEnabled()) { // floating windows
            types.add(301)
        }

        // Type 303 is added only on O (API 26) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            types.add(303) // notifications
        }

        // Accessibility 305 needs both a supported device and WRS, so it is never requested on
        // Chromebooks, the Windows Android subsystem or managed users.
        if (isAppSupported() && WtpPreferences.isWrsEnabled()) { // accessibility for wrs only
            types.add(305)
        }

        return types
    }

    // every action type that is reported; see getPermissionKey for their names
    @JvmStatic
    fun getAllPermissionTypes(): ArrayList<Int> {
        // These 11 types include VPN 309, which getPermissionTypes never adds, so its reported
        // state always starts with "0".
        val types = ArrayList<Int>()

        types.add(308)
        types.add(306)
        types.add(210)
        types.add(220)
        types.add(230)
        types.add(307)
        types.add(302)
        types.add(301)
        types.add(303)
        types.add(305)
        types.add(309)

        return types
    }

    @JvmStatic
    fun getDescriptionRes(type: Int): Int {
        // The location text is chosen when called, so it follows the current LDP policy, and any
        // unmatched type gets the generic title string.
        return when (type) {
            308 -> R.string.active_admin_msg
            230 -> R.string.permission_phone_number_desc
            220 ->
                if (AppSettings.sPolicyConfig.isLocationLdpEnabled()) {
                    R.string.permission_location_ldp
                } else {
                    R.string.permission_location_desc
                }

            210, 306 -> R.string.permission_storage_desc
            307 -> R.string.permission_ignore_battery_optimization_desc
            301 -> R.string.permission_draw_over_apps_desc
            302 -> R.string.permission_notification_access_desc
            303 -> R.string.permission_notification_desc
            305 -> R.string.accessibility_promotion
            309 -> R.string.enable_vpn
            else -> R.string.permission_all_title
        }
    }

    @JvmStatic
    fun getIconRes(type: Int): Int {
        // Any type not matched here falls back to the notification icon.
        return when (type) {
            308 -> R.drawable.ic_pm_device_admin
            220 -> R.drawable.ic_pm_location
            307 -> R.drawable.ic_pm_battery

            301 -> R.drawable.ic_pm_alert
            302 -> R.drawable.ic_pm_notification
            303 -> R.drawable.ic_pm_notification
            305 -> R.drawable.ic_pm_a11y
            309 -> R.drawable.ic_pm_vpn
            210, 306 -> R.drawable.ic_pm_storage
            else -> R.drawable.ic_pm_notification
        }
    }

    @JvmStatic
    fun getPermissionKey(permissionType: Int): String {
        // Unmatched types get a generated key, for example 240 becomes "permission_240".
        return when (permissionType) {
            306 -> "permission_managed_storage"
            210 -> "permission_storage"
            230 -> "permission_phone_number"
            220 -> "permission_location"
            308 -> "permission_device_admin"
            301 -> "permission_draw_over_apps"
            307 -> "permission_ignore_battery_optimization"
            303 -> "permission_notification"
            302 -> "service_notification_access"
            305 -> "service_accessibility"
            309 -> "service_vpn"
            else -> "permission_$permissionType"
        }
    }

    @JvmStatic
    fun getPermissionStates(): Bundle {
        val bundle = Bundle()

        val allTypes = getAllPermissionTypes()
        // The policy list is built once here rather than inside the loop.
        val validTypes = getPermissionTypes()

        allTypes.forEach {
            val state = isGranted(it)
            val validState = validTypes.contains(it)
            bundle.putString(
                getPermissionKey(it),
                (if (validState) "1" else "0") + (if (state) "1" else "0")
            )
        }

        return bundle
    }

    @JvmStatic
    fun getTitleRes(type: Int): Int {
        return when (type) {
            308 -> R.string.device_admin_app
            230 -> R.string.permission_phone_number
            220 -> R.string.permission_location
            210, 306 -> R.string.permission_storage
            307 -> R.string.permission_ignore_battery_optimization
            301 -> R.string.permission_draw_over_apps
            302 -> R.string.permission_notification_access
            303 -> R.string.permission_notification
            305 -> R.string.accessibility
            309 -> R.string.vpn
            else -> R.string.permission_all_title
        }
    }

    //return ActionType when intent action matches
    //return 0 when intent action invalid
    @SuppressLint("BatteryLife")
    @JvmStatic
    fun getActionType(action: String): Int {
        // Besides real settings actions, the suffixed strings such as ".STORAGE" or ".USB_DEBUG"
        // let one settings screen map to different types. Types 410, 200, -1010 and -1020 are not
        // in getAllPermissionTypes but are still checked by checkPermission. An action ending in
        // ".SECURITY_PATCH" falls through to 0 here.
        when (action) {
            Settings.ACTION_ACCESSIBILITY_SETTINGS -> return 305
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION -> return 306
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS + ".STORAGE" -> return 210
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS + ".PHONE_NUMBER" -> return 230
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS + ".LOCATION" -> return 220
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS -> return 307
            Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS -> return 302
            Settings.ACTION_APP_NOTIFICATION_SETTINGS -> return 303
            // The POST_NOTIFICATIONS permission name maps to the same type 303 as the notification
            // settings action.
            android.Manifest.permission.POST_NOTIFICATIONS -> return 303
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> return 301
            DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN -> return 308
            DevicePolicyManager.ACTION_SET_NEW_PASSWORD -> return 410
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS -> return 200
            Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS -> return -1010
            Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS + ".USB_DEBUG" -> return -1020
        }

        return 0
    }

    @JvmStatic
    fun isAppSupported(): Boolean {
        // False when any of the three conditions holds: Chromebook, Windows Android subsystem, or
        // managed user.
        return !DeviceIdGenerator.isChromebook() && !DeviceIdGenerator.isWindowsAndroidSubsystem() && !MdmHelper.isManagedUser
    }

    @JvmStatic
    fun hasAllPermissions(context: Context): Boolean {
        var ret = true
        // Only the policy-selected types are checked, through isGranted with the application
        // context. The loop stops at the first missing grant, and an empty list gives true.
        val all = getPermissionTypes()
        for (type in all) {
            val result = isGranted(type)
            if (!result) {
                ret = false
                break
            }
        }

        return ret
    }

    @JvmStatic
    fun hasAllOf(context: Context, allPermissions: List<Int>): Boolean {
        var ret = true
        // Same as hasAllPermissions but over the caller's list; an empty list gives true.
        for (type in allPermissions) {
            val result = isGranted(type)
            if (!result) {
                ret = false
                break
            }
        }

        return ret
    }

    @JvmStatic
    fun isGranted(actionType: Int): Boolean {
        // Uses the application context so callers without a Context can still check grants.
        return checkPermission(AppInfo.appContext, actionType)
    }

    @JvmStatic
    fun checkPermission(context: Context, actionType: Int): Boolean {
        // Every type not listed below, including 0 from an unmatched action, counts as not
        // granted.
        var ret = true
        when (actionType) {
            200 -> {
                // The composite app-details type needs both storage and both location permissions.
                // When the phone-number policy is on, it also needs READ_PHONE_STATE, plus
                // READ_PHONE_NUMBERS on Q and later.
                var granted = hasPermissions(
                    context, arrayOf(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                )

                if (AppSettings.sPolicyConfig.isPhoneNumberEnabled()) {
                    granted =
                        granted && hasPermissions(context, arrayOf(android.Manifest.permission.READ_PHONE_STATE))

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        granted = granted && hasPermissions(
                            context,
                            arrayOf(android.Manifest.permission.READ_PHONE_NUMBERS)
                        )
                    }
                }
                ret = granted
            }

            230 -> {
                // On Q and later both phone permissions must be granted; earlier only
                // READ_PHONE_STATE is checked.
                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayOf(
                        android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.READ_PHONE_NUMBERS
                    )
                } else {
                    arrayOf(android.Manifest.permission.READ_PHONE_STATE)
                }

                ret = hasPermissions(context, permissions)
            }

            410 -> {
                ret = DeviceIdGenerator.isLockScreenEnabled(context)
            }

            -1020 -> {
                ret = DeviceIdGenerator.isAdbEnabled(context)
            }

            -1010 -> {
                ret = DeviceIdGenerator.isDevelopmentModeEnabled(context)
            }

            220 -> {
                // Both fine and coarse location must be granted; coarse alone fails.
                val permissions = arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                )
                ret = hasPermissions(context, permissions)
            }

            308 -> {
                ret = DeviceAdminHelper.isAdminActive(context)
            }

            307 -> {
                ret = DeviceUtils.isIgnoringBatteryOptimizations()
            }

            302 -> {
                ret = NotificationMonitor.isListenerEnabled(context)
            }

            305 -> {
                ret = TmA11yService.isAccessibilityEnabled(context)
            }

            301 -> {
                ret = Settings.canDrawOverlays(context)
            }

            303 -> {
                ret = NotificationManagerCompat.from(context).areNotificationsEnabled()
            }

            210 -> {
                val permissions = arrayOf(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
                ret = hasPermissions(context, permissions)
            }

            309 -> {
                ret = VpnUtil.isTmVpnRunning()
            }

            // Camera 240 is checkable here, but no other method in this object returns or lists
            // it.
            240 -> {
                ret = hasPermissions(context, arrayOf(android.Manifest.permission.CAMERA))
            }

            306 -> {
                // Below R there is no all-files access permission, so this type always counts as
                // granted there.
                ret = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Environment.isExternalStorageManager()
                } else {
                    true
                }
            }

            else -> {
                ret = false
            }
        }
        return ret
    }

    @JvmStatic
    fun startActionActivity(
        context: Context,
        actionType: Int,
        isNewTask: Boolean,
        confirm: Boolean
    ) {
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, since Android
        // refuses to start an activity from such a context without it.
        val reqIntent = Intent(context, SystemActionActivity::class.java)
        reqIntent.putExtra("ACTION_TYPE", actionType)
        reqIntent.putExtra("ACTION_CONFIRM", confirm)
        if (isNewTask) reqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(reqIntent)
    }

    @JvmStatic
    fun startActionActivityByAction(
        context: Context,
        action: String,
        isNewTask: Boolean,
        confirm: Boolean
    ) {
        // Any exception, including from startActivity, is printed and swallowed, so the caller
        // gets no failure signal.
        try {
            val reqIntent = Intent(context, SystemActionActivity::class.java)
            // An unrecognised action still launches, with type 0 and the action string in
            // ACTION_KEY.
            reqIntent.putExtra("ACTION_TYPE", getActionType(action))
            // The security patch row's suffix only tells it apart from the OS version row.
            reqIntent.putExtra("ACTION_KEY", action.removeSuffix(".SECURITY_PATCH"))
            reqIntent.putExtra("ACTION_CONFIRM", confirm)
            if (isNewTask) reqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(reqIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun requestPermissions(
        context: Context,
        actionTypeList: ArrayList<Int>,
        isNewTask: Boolean,
        confirm: Boolean
    ) {
        Log.debug("PermissionHelper", "request: $actionTypeList")

        val reqIntent = Intent(context, SystemActionActivity::class.java)
        // The list goes under ACTION_TYPE_LIST and no single ACTION_TYPE extra is set.
        reqIntent.putIntegerArrayListExtra("ACTION_TYPE_LIST", actionTypeList)
        reqIntent.putExtra("ACTION_CONFIRM", confirm)

        if (isNewTask) reqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(reqIntent)
    }
}
