/*
 * Wraps PackageManager, ActivityManager and Telephony queries about installed packages, default
 * apps and processes in static helpers. When a lookup fails, most helpers return null or false
 * instead of throwing. Browser lookups go through getResolvedPackages, which uses isSystemPackage
 * and isSystemApplicationInfo to split results by the system flag. isDefaultSmsApp and
 * isMainProcess build on getDefaultSmsPackage and getCurrentProcessName. The object holds no state
 * beyond its log tag, so the helpers can be called in any order.
 */
package app.zenderen

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.ComponentInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Process
import android.provider.Telephony
import android.text.TextUtils
import com.pelsavio.android.base.util.Log

object PackageUtil {

    private const val TAG = "ZendeRen"

    /**
     * Get system SMS app's package name.
     */
    @JvmStatic
    fun getDefaultSmsPackage(context: Context): String? {
        return Telephony.Sms.getDefaultSmsPackage(context)
    }

    /**
     * Get system browser apps' package name.
     * @param excludeNonSystem if true, will not return non-system's browser apps.
     */
    @JvmStatic
    fun getBrowserPackages(context: Context, excludeNonSystem: Boolean) =
        getResolvedPackages(context,
            Intent(Intent.ACTION_VIEW).apply {
                // Both categories plus an http data URI restrict matches to activities that can
                // open web links from a plain view request.
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                data = Uri.parse("http://www.vendor.example")
            },
            PackageManager.MATCH_ALL,
            true, !excludeNonSystem
        )

    /**
     * Get the package Neme that install this app.
     */
    @JvmStatic
    fun getInstallerPackage(context: Context, packageName: String): String? {
        val packageManager = context.packageManager
        return try {
            packageManager.getInstallerPackageName(packageName)
        } catch (ex: Exception) {
            // Any lookup failure, such as an unknown package name, is logged and reported as null.
            ex.printStackTrace()
            return null
        }
    }

    /**
     * Get the resolved package names for the given Intent, PackageManager's flags criteria, etc.
     */
    @SuppressLint("QueryPermissionsNeeded")
    @JvmStatic
    fun getResolvedPackages(
            context: Context, intent: Intent, flag: Int, includeSystem: Boolean, includeNonSystem: Boolean): List<String> {
        val strList = ArrayList<String>()

        val smsList = context.applicationContext.packageManager.queryIntentActivities(intent, flag)
        // Only entries whose priority and default flag equal those of the first result are kept,
        // so other handlers are dropped; for example results A(0, default), B(0, default), A(0,
        // default), C(-1) yield [A, B] before system filtering.
        if (smsList.size > 0) {
            val firstSms = smsList[0]
            for (sms in smsList) {
                if (firstSms.priority == sms.priority
                    && firstSms.isDefault == sms.isDefault) {
                    val pkg = sms.activityInfo.packageName

                    val isSystem = isSystemPackage(context, pkg)
                    // System packages pass only when includeSystem is set, and all others only
                    // when includeNonSystem is set; a package whose info cannot be read counts as
                    // non-system.
                    if (if (isSystem) includeSystem else includeNonSystem) {
                        // A package can expose several matching activities, so its name is added
                        // once and the list keeps first-seen order.
                        if (!strList.contains(sms.activityInfo.packageName)) {
                            strList.add(sms.activityInfo.packageName)
                        }
                    }
                }
            }
        }
        return strList
    }

    /**
     * Returns the component containing the given LAUNCHER intent-filter, for the
     * provided package name.
     */
    @SuppressLint("QueryPermissionsNeeded")
    @JvmStatic
    fun getLauncherComponent(context: Context?, packageName: String?): ComponentName? {
        // A null context, a null name or an empty name returns null without querying.
        if (context == null || packageName == null || packageName.isEmpty()) return null
        try {
            val pm = context.packageManager

            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setPackage(packageName)

            val list = pm.queryIntentActivities(intent, 0)
            Log.debug(TAG, packageName + " has launcher: " + list.size)

            // Only the first resolved entry is used, because the loop returns on its first pass.
            for (ri in list) {
                var ci: ComponentInfo? = ri.activityInfo
                // Falls back to the service info when no activity info is present; if both are
                // null, the exception from the non-null assertion is caught below and null is
                // returned.
                if (ci == null) ci = ri.serviceInfo
                Log.debug(TAG, packageName + " has launcher: " + ci!!.name)
                return ComponentName(packageName, ci.name)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The default Launcher Package ID
     */
    @SuppressLint("QueryPermissionsNeeded")
    @JvmStatic
    fun getLauncherPackage(context: Context?): String? {
        try {
            val filter = ArrayList<IntentFilter>()
            val activities = ArrayList<ComponentName>()
            if (context != null) {
                val packageManager = context.packageManager

                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.addCategory(Intent.CATEGORY_DEFAULT)

                // MATCH_DEFAULT_ONLY limits results to home activities that declare the default
                // category.
                val homeList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

                for (ri in homeList) {
                    val currentLauncherPkgname = ri.activityInfo.packageName
                    if (!TextUtils.isEmpty(currentLauncherPkgname)) {
                        // The preferred activities registered for this package fill filter and
                        // activities index by index, so filter[i] describes activities[i].
                        packageManager.getPreferredActivities(filter, activities, currentLauncherPkgname)
                        for (i in 0 until activities.size) {
                            val intentFilter = filter[i]
                            // A preferred filter for MAIN with HOME and DEFAULT marks the home app
                            // the user chose, which wins over the order of homeList.
                            if (intentFilter.hasAction(Intent.ACTION_MAIN) && intentFilter.hasCategory(Intent.CATEGORY_HOME) && intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                Log.info("launcher pkgname launcher:" + currentLauncherPkgname)
                                return activities[i].packageName
                            }
                        }
                    }
                }

                // With no preferred home app, the first home activity is returned, or null when
                // none resolves.
                return if (homeList.size > 0) {
                    homeList[0].activityInfo.packageName
                } else null
            }
        } catch (ex:Throwable) {
            ex.printStackTrace()
            return null
        }
        return null
    }

    @JvmStatic
    fun getPackageResources(ctx: Context, pkgName: String): Resources? {
        var resources: Resources? = null
        try {
            // An unknown package yields null silently; other failures are logged and also yield
            // null.
            resources = ctx.applicationContext.packageManager.getResourcesForApplication(pkgName)
        } catch (e1: PackageManager.NameNotFoundException) {
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return resources
    }

    /**
     * @return current process name.
     */
    @JvmStatic
    fun getCurrentProcessName(context: Context): String? {
        return getProcessName(context, Process.myPid())
    }

    /**
     * @return process name by pid.
     */
    @JvmStatic
    fun getProcessName(context: Context, pid: Int): String? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list or a pid that is not in it both give null.
        val appProcesses = activityManager.runningAppProcesses ?: return null
        for (p in appProcesses) {
            if (p.pid == pid) {
                return p.processName
            }
        }
        return null
    }

    /**
     * Get the string resource of the given resource Name from the package
     */
    @JvmStatic
    fun getStringResource(packageName: String?, resources: Resources?, strId: String): String? {
        if (resources != null && packageName != null) {
            // getIdentifier returns 0 when no string of that name exists, which maps to null
            // rather than an exception.
            val id = resources.getIdentifier(strId, "string", packageName)
            if (id != 0) return resources.getString(id)
        }
        return null
    }

    /**
     * Checks if the given application or package exists in the device.
     *
     */
    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String?): Boolean {
        var packageInfo: PackageInfo? = null
        try {
            // A null name skips the lookup, leaves packageInfo null and so returns false.
            if (packageName != null) {
                packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            }
            return packageInfo != null
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    /**
     * Checkes if the given package installed in the device is the default SMS application
     */
    @JvmStatic
    fun isDefaultSmsApp(pkgName: String): Boolean {
        // Needs GlobalState.context to be set, as the non-null assertion throws otherwise; a null
        // default SMS package never equals pkgName.
        val pkgSms = getDefaultSmsPackage(GlobalState.context!!)
        return pkgSms == pkgName
    }

    /**
     * Checks if the given application is disabled or not.
     */
    @JvmStatic
    fun isAppDisabled(context: Context, appName: String): Boolean {
        val pm = context.packageManager
        var state: Int
        try {
            // Throws IllegalArgumentException for an unknown package, which is reported as not
            // disabled.
            state = pm.getApplicationEnabledSetting(appName)
        } catch (e: IllegalArgumentException) {
            // no state fo the given component name. return as "not disabled"
            Log.debug(TAG, "$appName can not be found on the system! isDisabledApp return FALSE")
            return false
        }

        // The three disabled states count as disabled; the default and enabled states do not.
        val disabled = state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
        Log.debug(TAG, appName + " is " + if (disabled) "disabled" else "NOT disabled")
        return disabled
    }

    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        val pkgName = context.packageName
        val currentProcessName = getCurrentProcessName(context)
        // Only a process named exactly after the package counts as the main one, so any other
        // process name, or an unresolved one, gives false.
        return currentProcessName != null && currentProcessName.isNotEmpty() && currentProcessName == pkgName
    }

    /**
     * Checks if the given application is system app or not.
     */
    @JvmStatic
    fun isSystemPackage(context: Context, packageName: String): Boolean {

        val applicationInfo: ApplicationInfo
        try {
            // Any lookup failure, including an unknown package, is treated as non-system.
            applicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
        } catch (e: Exception) {
            return false
        }

        return isSystemApplicationInfo(applicationInfo)
    }

    /**
     * Checks if the given application info represents a system app or not.
     */
    @JvmStatic
    fun isSystemApplicationInfo(info: ApplicationInfo): Boolean {
        // Infix and binds tighter than the comparison, so this tests the FLAG_SYSTEM bit; flags
        // with that bit set give a nonzero result and true.
        return info.flags and ApplicationInfo.FLAG_SYSTEM > 0
    }
}
