package app.zenderen

import android.Manifest
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.core.content.pm.PackageInfoCompat

/**
 * Installed-app queries: package lists, labels, icons, archive info and uid lookups.
 * The one-argument lookups use the application context held by GlobalState.
 */
object AppListUtil {
    /** Guards GlobalState.trustedPackages. */
    @JvmField
    val LOCK = Any()

    @JvmStatic
    fun getPackageManager(): PackageManager = GlobalState.context!!.packageManager

    /**
     * Names of the installed packages; system packages only when includeSystem is set.
     */
    @JvmStatic
    fun getInstalledPackages(context: Context, includeSystem: Boolean): MutableList<String> =
        context.packageManager.getInstalledApplications(0)
            .filter { includeSystem || !PackageUtil.isSystemApplicationInfo(it) }
            .mapTo(ArrayList()) { it.packageName }

    /**
     * Packages holding an active device admin, the candidates for device or profile owner.
     */
    @JvmStatic
    fun getManagerPackages(context: Context, includeSystem: Boolean): List<String> =
        DeviceInfo.getDeviceAdminPackages(context)
            .filter { includeSystem || !PackageUtil.isSystemPackage(context, it) }

    @JvmStatic
    fun isActiveAdmin(context: Context, packageName: String): Boolean =
        DeviceInfo.getDeviceAdminPackages(context).contains(packageName)

    @JvmStatic
    fun getVersionCode(packageInfo: PackageInfo): Long = PackageInfoCompat.getLongVersionCode(packageInfo)

    @JvmStatic
    fun getPackageInfo(packageName: String): PackageInfo? = try {
        getPackageManager().getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    @JvmStatic
    fun getAppLabel(packageName: String): String? = try {
        val pm = getPackageManager()
        pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    @JvmStatic
    fun getAppName(packageInfo: PackageInfo): String =
        packageInfo.applicationInfo!!.loadLabel(getPackageManager()).toString()

    @JvmStatic
    fun getAppIcon(packageName: String): Drawable? = try {
        getPackageManager().getApplicationIcon(packageName)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Package info of an APK file, with its source paths set so that its label and icon load.
     */
    @JvmStatic
    fun getArchiveInfo(path: String): PackageInfo? {
        val info = getPackageManager().getPackageArchiveInfo(path, 0) ?: return null
        info.applicationInfo?.let {
            it.sourceDir = path
            it.publicSourceDir = path
        }
        return info
    }

    /** Icon of an APK file scaled to size dp, or null. */
    @JvmStatic
    fun getApkIcon(path: String, size: Int): Drawable? {
        val appInfo: ApplicationInfo = getArchiveInfo(path)?.applicationInfo ?: return null
        return AndroidUtils.scaleDrawable(GlobalState.context, appInfo.loadIcon(getPackageManager()), size)
    }

    /** Uid of an installed package, -1 when it is not installed. */
    @JvmStatic
    fun getUidForPackage(packageName: String): Int = try {
        getPackageManager().getApplicationInfo(packageName, 0).uid
    } catch (e: PackageManager.NameNotFoundException) {
        -1
    }

    @JvmStatic
    fun getPackageNameForUid(uid: Int): String? = getPackageManager().getPackagesForUid(uid)?.firstOrNull()

    /** A package can be removed without asking the user when this app owns the device or holds DELETE_PACKAGES. */
    @JvmStatic
    fun canUninstall(context: Context, packageName: String): Boolean {
        if (!PackageUtil.isPackageInstalled(context, packageName)) return false
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return dpm.isDeviceOwnerApp(context.packageName) ||
            context.checkSelfPermission(Manifest.permission.DELETE_PACKAGES) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun uninstall(context: Context, packageName: String) {
        val sender = PendingIntent.getBroadcast(
            context, 0, Intent(Intent.ACTION_PACKAGE_REMOVED).setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE
        ).intentSender
        context.packageManager.packageInstaller.uninstall(packageName, sender)
    }
}
