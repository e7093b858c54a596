/*
 * Scans every installed package for a fixed list of sensitive permissions, five special grants and
 * a no-launcher-icon flag. It stores each package's result in the shared telemetry store, keyed by
 * package name. Each run diffs the stored set from the previous run against the fresh one. Every
 * newly gained item is reported as GRANTED_ plus its name under event 601, and every lost item as
 * REMOVED_ plus its name. A newly appearing APP_NO_ICON is reported on its own under event 602.
 */
package monitor;

import android.os.Bundle;

import com.pelsavio.android.base.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.about.AppInfo;
import app.zenderen.AppListUtil;
import app.zenderen.PackageUtil;
import app.zenderen.DeviceInfo;

public class AppPermissionChecker {
    /**
     * Full names are checked per package, but matches are stored and reported with the
     * android.permission. prefix stripped, for example CAMERA.
     */
    public static final String[] sensitivePermissions = {
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.READ_CALL_LOG",
            "android.permission.READ_CONTACTS",
            "android.permission.READ_SMS",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
    };

    /**
     * The five special-grant package lists are fetched once before the loop, so each package is
     * matched against them with contains lookups.
     */
    public static void checkAppPermissions() {
        List<String> installedPkgList = AppListUtil.getInstalledPackages(AppInfo.appContext, true);

        List<String> permissionOverlayPkgList = DeviceInfo.getOverlayPermissionPackages(AppInfo.appContext);
        List<String> permissionDeviceAdminPkgList = DeviceInfo.getDeviceAdminPackages(AppInfo.appContext);
        List<String> permissionNotifyPkgList = DeviceInfo.getNotificationListenerPackages(AppInfo.appContext);
        List<String> permissionAccessibilityPkgList = DeviceInfo.getAccessibilityServicePackages(AppInfo.appContext);
        List<String> permissionInstallPkgList = DeviceInfo.getInstallPermissionPackages(AppInfo.appContext);

        for (String packageName : installedPkgList) {
            // A package with no stored entry gets an empty set, so on the first run everything it
            // holds is reported as granted. This set is later cut down in place to the removed
            // items.
            Set<String> prevPermissionSet = TelemetryReporter
                    .getPrefs()
                    .getStringSet(packageName, new HashSet<String>());

            HashSet<String> currentPermissionSet = new HashSet<>();
            boolean isSystemApp = PackageUtil.isSystemPackage(AppInfo.appContext, packageName);
            Log.verbose("Tele.AppChecker", packageName + ", isSystemApp: " + isSystemApp);

            for (String permission : sensitivePermissions) {
                if (DeviceInfo.hasPackagePermission(AppInfo.appContext, packageName, permission)) {
                    // Stored sets from earlier runs use the same short form, for example READ_SMS,
                    // and the diff below depends on both sides matching.
                    permission = permission.replace("android.permission.", "");
                    Log.verbose("Tele.AppChecker", "\t\t" + permission);
                    currentPermissionSet.add(permission);

                }
            }
            // APP_NO_ICON is kept in the same set as the permissions, so it is diffed like a
            // grant.
            if (DeviceInfo.isNotLaunchable(AppInfo.appContext, packageName)) {
                Log.verbose("Tele.AppChecker", "\t\t" + "APP_NO_ICON");
                currentPermissionSet.add("APP_NO_ICON");
            }

            // Special grants come from the device-wide lists rather than from per-package
            // permission checks, but they are stored in the same short form.
            if (permissionOverlayPkgList.contains(packageName)) {
                String permission = "android.permission.SYSTEM_ALERT_WINDOW";
                permission = permission.replace("android.permission.", "");
                Log.verbose("Tele.AppChecker", "\t\t" + permission);
                currentPermissionSet.add(permission);
            }

            if (permissionDeviceAdminPkgList.contains(packageName)) {
                String permission = "android.permission.BIND_DEVICE_ADMIN";
                permission = permission.replace("android.permission.", "");
                Log.verbose("Tele.AppChecker", "\t\t" + permission);
                currentPermissionSet.add(permission);
            }
            if (permissionNotifyPkgList.contains(packageName)) {
                String permission = "android.permission.ACCESS_NOTIFICATION_POLICY";
                permission = permission.replace("android.permission.", "");
                Log.verbose("Tele.AppChecker", "\t\t" + permission);
                currentPermissionSet.add(permission);
            }

            if (permissionAccessibilityPkgList.contains(packageName)) {
                String permission = "android.permission.BIND_ACCESSIBILITY_SERVICE";
                permission = permission.replace("android.permission.", "");
                Log.verbose("Tele.AppChecker", "\t\t" + permission);
                currentPermissionSet.add(permission);
            }
            if (permissionInstallPkgList.contains(packageName)) {
                String permission = "android.permission.REQUEST_INSTALL_PACKAGES";
                permission = permission.replace("android.permission.", "");
                Log.verbose("Tele.AppChecker", "\t\t" + permission);
                currentPermissionSet.add(permission);
            }

            // The fresh set is saved before any report is queued, so the next run diffs against
            // this run whatever becomes of the reports.
            TelemetryReporter.getPrefs().putStringSet(packageName,currentPermissionSet);


            // Gained items are current minus previous: previous {CAMERA, READ_SMS} and current
            // {CAMERA, READ_CONTACTS} give {READ_CONTACTS}.
            HashSet<String> newActiveSet = new HashSet<String>(currentPermissionSet);
            newActiveSet.removeAll(prevPermissionSet);
            Log.verbose("Tele.AppChecker", "\t new enabled permissions: " + newActiveSet);
            // Leaves only the removed items in the previous set; in the example above it becomes
            // {READ_SMS}.
            prevPermissionSet.removeAll(currentPermissionSet);
            Log.verbose("Tele.AppChecker", "\t new disabled permissions: " + prevPermissionSet);


            // Each report gets its own copy of the target: the reports are sent in the background,
            // and only "behavior" differs between the events of this package.
            Bundle source = new Bundle();
            source.putString("TYPE", "SYSTEM");

            Bundle target = new Bundle();
            target.putString("TYPE", "APP");
            target.putString("PACKAGE_NAME", packageName);
            // Sent as the text true or false.
            target.putString("system_app", isSystemApp + "");

            // Losing APP_NO_ICON sends nothing.
            for (String disabledPermission : prevPermissionSet) {
                if (!disabledPermission.equals("APP_NO_ICON")) {
                    String permission = "REMOVED_" + disabledPermission;
                    target.putString("behavior", permission);
                    TelemetryReporter.report(source, new Bundle(target), "601");
                }
            }

            for (String enabledPermission : newActiveSet) {
                if (!enabledPermission.equals("APP_NO_ICON")) {
                    String permission = "GRANTED_" + enabledPermission;
                    target.putString("behavior", permission);
                    TelemetryReporter.report(source, new Bundle(target), "601");
                } else {
                    target.putString("behavior", enabledPermission);
                    TelemetryReporter.report(source, new Bundle(target), "602");
                }
            }

        }
    }
}
