/*
 * Builds the security screen's grouped list of findings and tracks one overall risk level through
 * LiveData. Scan records from the database are sorted into per-category ScanItem lists by
 * updateVirusDb, updatePrivacyDb and updateRepackDb, and updateScanResult then turns those lists
 * into rows of the malware group. addPermissionGroup and addWifiGroup rebuild the configuration
 * and Wi-Fi groups from policy flags and device state. Each builder marks its first and last rows
 * and adds its group to the shared groups list when it has rows, or removes it when it has none,
 * changing that list in place. preAppScan resets the global level to UNKNOWN, and raiseGlobalLevel
 * only ever moves it upward.
 */
package com.pelsavio.entsecurity.common.ui.main;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.tmmssuite.scan.internal.ScanData;
import com.pelsavio.entsecurity.common.service.NotificationMonitor;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel;
import com.pelsavio.unified.helpers.DeviceAdminHelper;
import com.pelsavio.unified.helpers.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.db.PrivacyEntry;
import app.db.RepackEntry;
import app.db.VirusEntry;

import app.zenderen.AndroidUtils;
import app.zenderen.AppListUtil;
import app.zenderen.DeviceIdGenerator;
import app.zenderen.PackageUtil;

import app.scan2.AppPrivacyInfo;
import scan.ScanItem;
import app.scan2.ThreatClassifier;

import app.about.AppInfo;
import app.about.DeviceUtils;

import event.model.WifiCheckEvent;

import agent.core.AppSettings;

import app.permission.ConfigKeys;

public class SecurityViewModel extends ViewModel {
    private static final String TAG = "SecurityViewModel";

    /**
     * One row of a group. packageName holds an installed package name, an absolute APK path
     * starting with "/", or a settings action string. equals uses it as the row's key.
     */
    public static class ChildTag {
        public CharSequence title;
        public CharSequence desc;
        public String packageName; // package name or action of settings
        public int versionCode;
        public String versionName;
        public boolean isFirst;
        public boolean isLast;
        public Drawable icon;
        public String[] permissions;
        public boolean confirmAction;
        /**
         * Each constructor overwrites this default.
         */
        public SecurityViewModel.RiskLevel risk = SecurityViewModel.RiskLevel.UNKNOWN;
        public ScanItem scanItem = null;

        /**
         * Builds a settings or risk row that carries no runtime permissions.
         */
        public ChildTag(CharSequence title, CharSequence desc, String pkgName, SecurityViewModel.RiskLevel risk, boolean confirmAction) {
            this(title, desc, pkgName, null, risk, confirmAction);
        }

        public ChildTag(CharSequence title, CharSequence desc, String pkgName, String[] permissions, SecurityViewModel.RiskLevel risk, boolean confirmAction) {
            this.title = title;
            this.desc = desc;
            this.risk = risk;
            this.confirmAction = confirmAction;
            this.packageName = pkgName;
            this.permissions = permissions;
        }

        /**
         * Builds a row from a scan result. A type 2 item is keyed by its file path rather than its
         * package. The title comes from getDisplayName, which is null when that file no longer
         * exists.
         */
        public ChildTag(ScanItem scanItem, CharSequence desc, SecurityViewModel.RiskLevel risk) {
            this.risk = SecurityViewModel.RiskLevel.SAFE;
            this.scanItem = scanItem;
            this.title = SecurityViewModel.getDisplayName(scanItem);
            this.desc = desc;
            this.risk = risk;
            this.packageName = scanItem.getPackageName();
            // type 2: an APK file on storage, identified by its path
            if (2 == scanItem.getType()) {
                this.packageName = scanItem.getFilePath();
            }
            // Any failure is printed and leaves icon null, for example NameNotFoundException for a
            // package that is not installed. Construction still completes.
            try {
                if (!TextUtils.isEmpty(packageName)) {
                    PackageManager pm = AppInfo.appContext.getPackageManager();
                    // A path key loads the icon from the APK file itself. A package key loads it
                    // from the installed application.
                    if (packageName.startsWith("/")) {
                        icon = AppListUtil.getApkIcon(packageName, 36);
                    } else {
                        ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        icon = ai.loadIcon(pm);
                    }
                    // When no icon was loaded, the generic Android drawable is used, scaled to the
                    // same size 36 as APK icons.
                    if (icon == null) {
                        icon = AppInfo.appContext.getDrawable(R.drawable.ic_android);
                        icon = AndroidUtils.scaleDrawable(AppInfo.appContext, icon, 36);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stricter than equals: two rows with the same key but different first/last flags are not
         * the same. The cast is reached only when equals has returned true, so o is then a
         * ChildTag.
         */
        public boolean isSameTag(Object o) {
            return equals(o) && ((ChildTag) o).isLast == this.isLast && ((ChildTag) o).isFirst == this.isFirst;
        }

        /**
         * Only rows built from a type 2 scan item carry a path, so only those answer true.
         */
        public boolean isPackageFile() {
            return !TextUtils.isEmpty(packageName) && packageName.startsWith("/");
        }

        /**
         * Also true for suffixed keys such as
         * "android.settings.SYSTEM_UPDATE_SETTINGS.SECURITY_PATCH", because only the prefix is
         * checked.
         */
        public boolean isSettingsAction() {
            return !TextUtils.isEmpty(packageName) && (packageName.startsWith("android.app.action.") || packageName.startsWith("android.settings."));
        }

        /**
         * When both keys are set, only the keys are compared: two rows with packageName "com.x"
         * are equal whatever their titles. If either key is null, the titles decide. Two null
         * titles are equal through ==.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o instanceof ChildTag) {
                ChildTag tag = (ChildTag) o;
                if (tag.packageName != null && this.packageName != null)
                    return tag.packageName.equals(this.packageName);
                else return (tag.title == this.title || (tag.title != null && this.title != null
                        && tag.title.equals(this.title)));
            }
            return false;
        }

        @Override
        public String toString() {
            return "ChildTag: [ title: " + title + ", desc:" + desc + ", pkg: " + packageName + ", risk: "
                    + risk + ", confirmAction: " + confirmAction + " ]";
        }
    }

    /**
     * Group header holding resource ids, its child rows and an optional click listener. Equality
     * uses titleRes and descRes only, so contains and remove on the groups list find a group by
     * those two ids.
     */
    public static class GroupTag {
        @DrawableRes
        public int iconRes;
        @StringRes
        public int titleRes;
        @StringRes
        public int descRes;
        public List<SecurityViewModel.ChildTag> children = new ArrayList<>();
        public View.OnClickListener clickListener = null;

        public GroupTag(@DrawableRes int iconRes, @StringRes int titleRes, @StringRes int descRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.descRes = descRes;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o instanceof SecurityViewModel.GroupTag) {
                return ((SecurityViewModel.GroupTag) o).titleRes == this.titleRes && ((SecurityViewModel.GroupTag) o).descRes == this.descRes;
            }
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "GroupTag [" + this.titleRes + ", " + this.descRes + "]";
        }
    }

    /**
     * Severity rises with declaration order. calcListLevel, raiseGlobalLevel and compareChildTags
     * all compare ordinals, so reordering these constants changes every ranking.
     */
    public enum RiskLevel {
        UNKNOWN,
        SAFE, //安全
        PERMISSION_MISSED,
        LOW,
        MEDIUM,
        HIGH_1,
        HIGH_2,
        FATAL;
        /**
         * Returns a new array each call, in declaration order.
         */
        public static RiskLevel[] allLevels() {
            return new RiskLevel[]{UNKNOWN, SAFE, PERMISSION_MISSED, LOW, MEDIUM, HIGH_1, HIGH_2, FATAL};
        }
    }

    /**
     * Returns the most severe child risk, with SAFE as the floor. An empty list gives SAFE, and
     * UNKNOWN children never lower it. Example: risks LOW, HIGH_1, MEDIUM give HIGH_1.
     */
    public RiskLevel calcListLevel(List<SecurityViewModel.ChildTag> lst) {
        SecurityViewModel.RiskLevel level = SecurityViewModel.RiskLevel.SAFE;
        for (SecurityViewModel.ChildTag tag : lst) {
            if (tag.risk.ordinal() > level.ordinal()) level = tag.risk;
        }
        return level;
    }

    /**
     * Read once from scan settings when the view model is created. setProtectionLevel changes it
     * afterwards.
     */
    public final MutableLiveData<ProtectionLevel> protectionLevelData = new MutableLiveData<>(ScanManager.getScanSettings().getProtectionLevel());
    public final SecurityViewModel.GroupTag malwareGroup = new SecurityViewModel.GroupTag(R.drawable.ic_malware_detection, R.string.security_group_malware, R.string.security_group_malware_desc);
    public final SecurityViewModel.GroupTag configGroup = new SecurityViewModel.GroupTag(R.drawable.ic_configuration_manager, R.string.security_group_config, R.string.security_group_config_desc);
    public final SecurityViewModel.GroupTag wifiGroup = new SecurityViewModel.GroupTag(R.drawable.ic_wifi_protection, R.string.security_group_wifi, R.string.security_group_wifi_desc);
    /**
     * Privacy results at level 3, filled by updatePrivacyDb. privacyWarnItems holds level 2 and
     * privacyInfoItems holds level 1.
     */
    public final ArrayList<ScanItem> privacyItems = new ArrayList<>();
    public final ArrayList<ScanItem> privacyWarnItems = new ArrayList<>();
    public final ArrayList<ScanItem> privacyInfoItems = new ArrayList<>();
    /**
     * Holds non-PUA threats. puaItems holds PUA-labelled ones. All six lists are read by
     * updateScanResult.
     */
    public final ArrayList<ScanItem> threatItems = new ArrayList<>();
    public final ArrayList<ScanItem> puaItems = new ArrayList<>();
    public final ArrayList<ScanItem> repackedItems = new ArrayList<>();
    /**
     * Holds BottomSheetBehavior states. When a scan has finished before and none is running, the
     * saved sheet position is restored. Otherwise the sheet starts collapsed.
     */
    public final MutableLiveData<Integer> scanStatusData = new MutableLiveData<>(
            (ScanManager.getScanConfig().getLastScanTime() > 0 && !ScanManager.isScanRunning()) ? PreferenceStore.getSecurityFragBsPosition() : BottomSheetBehavior.STATE_COLLAPSED);
    /**
     * The visible groups. Builders edit this list in place and never set a new value, so observers
     * are not notified of those edits.
     */
    public final MutableLiveData<List<SecurityViewModel.GroupTag>> groups = new MutableLiveData<>(new ArrayList<>());
    public final MutableLiveData<SecurityViewModel.RiskLevel> globalLevelData = new MutableLiveData<>(SecurityViewModel.RiskLevel.SAFE);

    /**
     * postValue lets any thread call this. The value lands later on the main thread.
     */
    public void setScanStatus(int scanStatus) {
        this.scanStatusData.postValue(scanStatus);
    }

    /**
     * On the main thread the value is set at once. From another thread it is posted, so a getValue
     * straight after may still return the old value.
     */
    public void setGlobalLevel(SecurityViewModel.RiskLevel level) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            this.globalLevelData.setValue(level);
        } else {
            this.globalLevelData.postValue(level);
        }
    }

    public void setProtectionLevel(ProtectionLevel level) {
        this.protectionLevelData.setValue(level);
    }

    /**
     * Has the DialogInterface.OnClickListener signature, so it can serve as the OK button handler.
     */
    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Takes a View so it can be the malware group header's click listener. It builds the dialog
     * through the MainActivity instance and passes it to styleDialog.
     */
    public static void showMalwareAbout(View v) {
        AlertDialog dialog = MainActivity.getInstance().createAlertDialogBuilder()
                .setTitle(R.string.security_group_malware_about_title)
                .setView(R.layout.dialog_malware_about)
                .setPositiveButton(R.string.ok, (d, w) -> dismissDialog(d, w))
                .create();
        MainActivity.getInstance().styleDialog(dialog);
    }

    public SecurityViewModel() {
        super();
        // Hooks the About dialog to the malware group header.
        malwareGroup.clickListener = SecurityViewModel::showMalwareAbout;
    }

    /**
     * Raises the level from stored scan counts without rescanning. Threats win with FATAL.
     * Otherwise high privacy risk gives HIGH_1, medium counts only under HIGH or MEDIUM
     * protection, and low counts only under HIGH. Example: MEDIUM protection with 0 high, 2 medium
     * gives MEDIUM. MEDIUM protection with 0 high, 0 medium and 5 low changes nothing.
     */
    public void initGlobalLevel() {
        ProtectionLevel pl = ScanManager.getScanSettings().getProtectionLevel();
        if (AppSettings.sPolicyConfig.isMalwareScanEnabled() && ScanManager.getScanConfig().getThreatCount() > 0)
            this.raiseGlobalLevel(RiskLevel.FATAL);
        else if (AppSettings.sPolicyConfig.isPrivacyScanEnabled()) {
            if (ScanData.getHighPrivacyRiskCount() > 0)
                this.raiseGlobalLevel(RiskLevel.HIGH_1);
            else if ((pl == ProtectionLevel.HIGH || pl == ProtectionLevel.MEDIUM) && ScanData.getMediumPrivacyRiskCount() > 0)
                this.raiseGlobalLevel(RiskLevel.MEDIUM);
            else if (pl == ProtectionLevel.HIGH && ScanData.getLowPrivacyRiskCount() > 0)
                this.raiseGlobalLevel(RiskLevel.LOW);
        }

        Log.debug(TAG,"initGlobalLevel: " + getGlobalLevelData().getValue());
    }

    /**
     * Only moves the level upward, so calls in any order end at their maximum. It throws if the
     * current value is null, but the field starts at SAFE and setters pass enum constants.
     */
    @SuppressLint("RestrictedApi")
    public void raiseGlobalLevel(SecurityViewModel.RiskLevel contextLevel) {
        SecurityViewModel.RiskLevel current = globalLevelData.getValue();
        Objects.requireNonNull(current);
        if (current.ordinal() < contextLevel.ordinal())
            if (Looper.getMainLooper() == Looper.myLooper()) {
                this.globalLevelData.setValue(contextLevel);
            } else {
                this.globalLevelData.postValue(contextLevel);
            }
    }

    /**
     * Formats the string resource with v as its arguments through the application context.
     */
    public String getFormattedString(@StringRes int id, Object... v) {
        return AppInfo.appContext.getString(id, v);
    }

    public String getString(@StringRes int id) {
        return AppInfo.appContext.getString(id);
    }

    /**
     * Returns the highest child risk across all visible groups, with SAFE as the floor. It does
     * not store the result in globalLevelData.
     */
    public RiskLevel calcGlobalLevel() {
        SecurityViewModel.RiskLevel maxLevel = SecurityViewModel.RiskLevel.SAFE;
        for (SecurityViewModel.GroupTag group : getGroups()) {
            SecurityViewModel.RiskLevel l = calcListLevel(group.children);
            if (maxLevel.ordinal() < l.ordinal()) maxLevel = l;
        }
        Log.debug(TAG, "calcGlobalLevel: " + maxLevel);
        return maxLevel;
    }

    /**
     * Uses ChildTag.equals, so a second row with the same key, or with the same title when
     * unkeyed, is dropped. A null list is ignored.
     */
    public final void addIfAbsent(List<SecurityViewModel.ChildTag> list, ChildTag tag) {
        if (list != null)
            if (!list.contains(tag)) list.add(tag);
    }

    public final void addPermissionItem(int configKey, String action, boolean confirmAction) {
        addPermissionItemWithArgs(configKey, action, null, confirmAction);
    }

    /**
     * Title and description resources are looked up from configKey. The action is stored as the
     * row key, and the risk is PERMISSION_MISSED.
     */
    public final void addPermissionItemWithArgs(int configKey, String action, String[] permissions, boolean confirmAction) {
        SecurityViewModel.ChildTag tag = new SecurityViewModel.ChildTag(getString(ConfigKeys.getTitleRes(configKey)), getString(ConfigKeys.getDescriptionRes(configKey)),
                action, permissions, SecurityViewModel.RiskLevel.PERMISSION_MISSED, confirmAction);
        addIfAbsent(this.configGroup.children, tag);
    }

    /**
     * A null action leaves the row keyed by its title for duplicate checks.
     */
    public final void addRiskItem(@StringRes int titleRes, @StringRes int descRes, String action, SecurityViewModel.RiskLevel level) {
        addIfAbsent(configGroup.children, new SecurityViewModel.ChildTag(getString(titleRes), getString(descRes),
                action, level, false));
    }

    /**
     * Clears the configuration rows, then adds one row for each unmet requirement in a fixed
     * order. A null activity returns with the rows cleared but leaves the group's membership in
     * groups unchanged.
     */
    @SuppressLint("BatteryLife")
    public void addPermissionGroup(BaseLightDarkActivity activity) {
        List<SecurityViewModel.ChildTag> lst = configGroup.children;
        lst.clear();
        if (activity == null) return;

        // On API 30 and above, all-files access is checked. Below that, the legacy read and write
        // storage permissions are checked. The else belongs to the SDK check.
        if (AppSettings.sPolicyConfig.isStorageCheckEnabled())
            if (Build.VERSION.SDK_INT >= 30) {
                if (!Environment.isExternalStorageManager()) {
                    addPermissionItem(306, "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", false);
                }
            } else {
                String[] permissions = activity.filterUngrantedPermissions(
                        new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE});
                // A non-empty result means some of the permissions are not granted. The row
                // carries exactly those permissions.
                if (permissions.length > 0)
                    addPermissionItemWithArgs(210, Settings.ACTION_APPLICATION_DETAILS_SETTINGS + ".STORAGE",
                            permissions, false);
            }

        // This row is added whenever device admin is inactive and either policy needs it. Its
        // confirmAction is true.
        if (AppSettings.sPolicyConfig.isPasswordPolicyEnabled() || AppSettings.sPolicyConfig.isDeviceAdminRequired())
            if (!DeviceAdminHelper.isAdminActive(AppInfo.appContext))
                addPermissionItem(308, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, true);

        if (AppSettings.sPolicyConfig.isLocationRequiredByPolicy() || AppSettings.sPolicyConfig.isLocationRequiredByFeature()) {
            String[] permissions = activity.filterUngrantedPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION});
            if (permissions.length > 0)
                addPermissionItemWithArgs(220, Settings.ACTION_APPLICATION_DETAILS_SETTINGS + ".LOCATION",
                        permissions, true);
        }

        if (AppSettings.sPolicyConfig.isPhoneNumberRequired()) {
            String[] permissions;
            // From API 29 the phone number permission is requested alongside phone state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                permissions = activity.filterUngrantedPermissions(new String[]{READ_PHONE_STATE, READ_PHONE_NUMBERS});
            else
                permissions = activity.filterUngrantedPermissions(new String[]{READ_PHONE_STATE});
            if (permissions.length > 0)
                addPermissionItemWithArgs(230, Settings.ACTION_APPLICATION_DETAILS_SETTINGS + ".PHONE_NUMBER",
                        permissions, true);
        }

        // Battery optimization is checked regardless of policy.
        if (!DeviceUtils.isIgnoringBatteryOptimizations()) {
            addPermissionItem(307, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, false);
        }

        if (AppSettings.sPolicyConfig.isNotificationListenerRequired()) {
            if (!NotificationMonitor.isListenerEnabled(AppInfo.appContext)) {
                addPermissionItem(302, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, false);
            }
        }

        // Only checked on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(AppInfo.appContext);
            if (!notificationManagerCompat.areNotificationsEnabled())
                addPermissionItem(303, Settings.ACTION_APP_NOTIFICATION_SETTINGS, false);
        }

        if (AppSettings.sPolicyConfig.isOverlayRequired())
            if (!Settings.canDrawOverlays(AppInfo.appContext))
                addPermissionItem(301, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, false);

        // Has a null action, so its key is its title.
        if (AppSettings.sPolicyConfig.isRootCheckEnabled() && DeviceIdGenerator.isRooted())
            addRiskItem(R.string.rooted_device, R.string.rooted_device_desc, null, SecurityViewModel.RiskLevel.FATAL);

        if (AppSettings.sPolicyConfig.isScreenLockCheckEnabled() && !DeviceIdGenerator.isLockScreenEnabled(AppInfo.appContext))
            addRiskItem(R.string.screen_lock_disabled, R.string.screen_lock_disabled_desc, DevicePolicyManager.ACTION_SET_NEW_PASSWORD, SecurityViewModel.RiskLevel.HIGH_1);

        // The ".PROMOTE" suffix keeps this row apart from the screen lock row, which uses
        // ACTION_SET_NEW_PASSWORD as its key.
        if (AppSettings.sPolicyConfig.isPasswordPolicyEnabled() && !AppSettings.sPolicyConfig.isPasswordCompliant(AppInfo.appContext))
            addRiskItem(R.string.pwd_non_compliance, R.string.pwd_non_compliance_hint, "android.app.action.SET_NEW_PASSWORD.PROMOTE", SecurityViewModel.RiskLevel.HIGH_1);

        if (AppSettings.sPolicyConfig.isUsbDebugCheckEnabled() && DeviceIdGenerator.isAdbEnabled(AppInfo.appContext)) {
            // The ".USB_DEBUG" suffix keeps this row apart from the developer options row, which
            // uses the bare action.
            addRiskItem(R.string.usb_debug, R.string.usb_debug_desc, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS + ".USB_DEBUG", SecurityViewModel.RiskLevel.MEDIUM);
        }

        if (AppSettings.sPolicyConfig.isDeveloperOptionsCheckEnabled() && DeviceIdGenerator.isDevelopmentModeEnabled(AppInfo.appContext))
            addRiskItem(R.string.developer_options, R.string.developer_options_desc, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, SecurityViewModel.RiskLevel.MEDIUM);

        if (AppSettings.sPolicyConfig.isOsVersionCheckEnabled()) {
            if (PreferenceStore.isOsOutOfDate())
                addRiskItem(R.string.outdated_os, R.string.outdated_os_desc, "android.settings.SYSTEM_UPDATE_SETTINGS", RiskLevel.LOW);
        }
        if (AppSettings.sPolicyConfig.isSecurityPatchCheckEnabled()) {
            if (PreferenceStore.isOsPatchOutOfDate())
                // The ".SECURITY_PATCH" suffix separates this row from the OS version row, which has
                // the same base action.
                addRiskItem(R.string.outdated_patch, R.string.outdated_patch_desc, "android.settings.SYSTEM_UPDATE_SETTINGS.SECURITY_PATCH", RiskLevel.LOW);
        }
        //child list of group might be cleared if no permission issues
        if (lst.size() == 0) {
            // Found through GroupTag.equals, so this works even with an equal but different
            // instance.
            getGroups().remove(configGroup);
        } else {
            //size positive.
            lst.get(0).isFirst = true;
            lst.get(lst.size() - 1).isLast = true;
            // Appended at the end, whereas updateScanResult puts the malware group first.
            if (!getGroups().contains(configGroup)) getGroups().add(configGroup);
        }
    }

    public GroupTag getMalwareGroup() {
        return malwareGroup;
    }

    /**
     * Rebuilds both threat lists. Entries with an empty threat name are dropped, PUA labels go to
     * puaItems, and the rest go to threatItems. A null list just leaves both lists empty.
     */
    public void updateVirusDb(List<VirusEntry> virusList) {
        Log.info(TAG, "updateVirusDb");
        threatItems.clear();
        puaItems.clear();
        if (virusList != null) {
            Log.info(TAG, "threat_found_count:" + virusList.size());
            for (int i = 0; i < virusList.size(); i++) {
                ScanItem si = ScanItem.fromVirusEntry(virusList.get(i));
                if (!TextUtils.isEmpty(si.getThreatName())) {
                    if (ThreatClassifier.isPuaLabel(si.getThreatName())) {
                        puaItems.add(si);
                    } else {
                        threatItems.add(si);
                    }
                }
            }
        }
    }

    /**
     * Sorts entries by privacy level: 1 to info, 2 to warn, 3 to privacyItems. Any other level is
     * dropped.
     */
    public void updatePrivacyDb(List<PrivacyEntry> privacyList) {
        Log.info(TAG, "updatePrivacyDb");
        privacyItems.clear();
        privacyWarnItems.clear();
        privacyInfoItems.clear();
        if (privacyList != null) {
            Log.info(TAG, "privacy_found_count:" + privacyList.size());
            for (int i = 0; i < privacyList.size(); i++) {
                ScanItem si = ScanItem.fromPrivacyEntry(privacyList.get(i));
                switch (si.getPrivacyLevel()) {
                    case 1:
                        privacyInfoItems.add(si);
                        break;
                    case 2:
                        privacyWarnItems.add(si);
                        break;
                    case 3:
                        privacyItems.add(si);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Copies only the app name, path, package and file type into a new ScanItem. Other ScanItem
     * fields keep their defaults.
     */
    public void updateRepackDb(List<RepackEntry> repackList) {
        Log.info(TAG, "updateRepackDb");
        repackedItems.clear();
        if (repackList != null) {
            if (repackList.size() > 0) {
                ScanItem item;
                for (RepackEntry entry : repackList) {
                    item = new ScanItem();
                    item.setAppName(entry.getAppName());
                    item.setFilePath(entry.getFilePath());
                    item.setPackageName(entry.getPkgName());
                    item.setAppFileType(entry.getAppFileType());
                    repackedItems.add(item);
                }
            }
        }
        Log.info(TAG, "repacked_found_count:" + repackedItems.size());
    }

    /**
     * For a type 2 item with a path, the file name replaces getName, and null is returned when the
     * file is missing. A type 2 item with a null path keeps getName.
     */
    public static String getDisplayName(ScanItem scanItem) {
        String displayName = scanItem.getName();
        if (scanItem.getType() == 2) {
            if ((scanItem.getFilePath()) != null) {
                File f = new File(scanItem.getFilePath());
                if (!f.exists())
                    return null;
                displayName = f.getName();
            }
        }
        return displayName;
    }

    /**
     * Rebuilds the malware rows from the six lists in a fixed order, giving each list its own
     * risk. addChildItem drops equal keys, so the earlier list wins. Example: an app in both
     * threatItems and privacyItems keeps only its FATAL threat row.
     */
    public void updateScanResult() {
        Log.info(TAG, "updateScanResult");
        SecurityViewModel.GroupTag malwareGroup = getMalwareGroup();
        malwareGroup.children.clear();
        for (ScanItem item : threatItems) {
            // The description is two lines: the threat type, then the name that ThreatClassifier
            // derives from the threat label.
            addChildItem(item, getFormattedString(R.string.virus_type_desc, getString(R.string.virus_type_threat))
                    + "\n" + getFormattedString(R.string.virus_name_desc, ThreatClassifier.getNameOf(item.getThreatName())), RiskLevel.FATAL);
        }

        for (ScanItem item : puaItems) {
            addChildItem(item, getFormattedString(R.string.virus_type_desc, getString(R.string.virus_type_pua))
                    + "\n" + getFormattedString(R.string.virus_name_desc, ThreatClassifier.getNameOf(item.getThreatName())), RiskLevel.HIGH_2);
        }

        for (ScanItem item : repackedItems) {
            addChildItem(item, getString(R.string.repacked_app), RiskLevel.HIGH_1);
        }

        for (ScanItem item : privacyItems) {
            addChildItem(item, ScanManager.getPrivacyLabel(item), RiskLevel.HIGH_1);
        }

        for (ScanItem item : privacyWarnItems) {
            addChildItem(item, ScanManager.getPrivacyLabel(item), RiskLevel.MEDIUM);
        }

        for (ScanItem item : privacyInfoItems) {
            addChildItem(item, ScanManager.getPrivacyLabel(item), RiskLevel.LOW);
        }

        // Sorting runs after all rows are added, so the shown order does not depend on list order.
        this.malwareGroup.children.sort(SecurityViewModel::compareChildTags);
        if (this.malwareGroup.children.size() == 0) {
            getGroups().remove(this.malwareGroup);
        } else {
            //size positive.
            this.malwareGroup.children.get(0).isFirst = true;
            this.malwareGroup.children.get(this.malwareGroup.children.size() - 1).isLast = true;

            // Inserted at index 0 so findings lead the list.
            if (!getGroups().contains(this.malwareGroup)) getGroups().add(0, this.malwareGroup);
        }
    }

    /**
     * Keeps a row only if its package is installed or its APK file exists. Installed packages also
     * get their version code and name. A package that disappears between the two lookups surfaces
     * as a RuntimeException.
     */
    public final void addChildItem(ScanItem scanItem, String desc, RiskLevel risk) {
        List<SecurityViewModel.ChildTag> lst = getMalwareGroup().children;
        if (scanItem != null) {
            SecurityViewModel.ChildTag tag = new SecurityViewModel.ChildTag(scanItem, desc, risk);

            // && binds tighter than ||, so this reads: (not a file and installed) or (a file that
            // exists).
            if (!tag.isPackageFile() && PackageUtil.isPackageInstalled(AppInfo.appContext, tag.packageName)
                    || tag.isPackageFile() && new File(tag.packageName).exists()) {
                if (!lst.contains(tag)) {
                    if (!tag.isPackageFile()) {
                        try {
                            PackageInfo pi = AppListUtil.getPackageManager().getPackageInfo(tag.packageName, PackageManager.GET_META_DATA);
                            tag.versionCode = pi.versionCode;
                            tag.versionName = pi.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    lst.add(tag);
                }
            }
        }
    }

    /**
     * Null rows sort last. Higher risk sorts first because tag2 is compared to tag1. Equal risks
     * sort by title ascending. Example: FATAL "B" comes before HIGH_1 "A", and MEDIUM "Alpha"
     * comes before MEDIUM "Beta".
     */
    public static int compareChildTags(SecurityViewModel.ChildTag tag1, SecurityViewModel.ChildTag tag2) {
        if (tag1 == null && tag2 == null) return 0;
        if (tag1 == null) return 1;
        if (tag2 == null) return -1;
        int cmpl = tag2.risk.compareTo(tag1.risk);
        if (cmpl == 0) {
            return tag1.title.toString().compareTo(tag2.title.toString());
        }
        return cmpl;
    }

    public SecurityViewModel.GroupTag getWifiGroup() {
        return wifiGroup;
    }

    /**
     * Rebuilds the Wi-Fi rows from one event. Each check is gated by its policy flag, and one
     * event can produce up to four rows.
     */
    public void addWifiGroup(WifiCheckEvent event) {
        List<SecurityViewModel.ChildTag> lst = wifiGroup.children;
        lst.clear();

        if (AppSettings.sPolicyConfig.isWifiCheckEnabled() && !event.isEncrypted())
            addWifiItem(event, R.string.wifi_weak_encrypted_desc, RiskLevel.MEDIUM);

        if (AppSettings.sPolicyConfig.isSslCheckEnabled() && event.hasMaliciousCertificate())
            addWifiItem(event, R.string.malicious_ssl_certificate_desc, RiskLevel.HIGH_1);

        if (AppSettings.sPolicyConfig.isSslCheckEnabled() && event.isSslStripped())
            addWifiItem(event, R.string.ssl_strip_desc, RiskLevel.HIGH_1);
        if (AppSettings.sPolicyConfig.isWifiCheckEnabled() && event.isRogueAccessPoint())
            addWifiItem(event, R.string.rogue_access_point_desc, RiskLevel.HIGH_1);

        // Removes the group when empty. Otherwise it flags the first and last rows and appends the
        // group if it is not already present.
        if (lst.size() == 0) {
            getGroups().remove(wifiGroup);
        } else {
            //size positive.
            lst.get(0).isFirst = true;
            lst.get(lst.size() - 1).isLast = true;
            if (!getGroups().contains(wifiGroup)) getGroups().add(wifiGroup);
        }
    }

    /**
     * All Wi-Fi rows share ACTION_WIFI_SETTINGS as their key, so they are added directly.
     * addIfAbsent would keep only the first. The row title is the SSID.
     */
    public void addWifiItem(WifiCheckEvent event, @StringRes int desc, RiskLevel level) {
        SecurityViewModel.ChildTag tag = new SecurityViewModel.ChildTag(event.getSsid(), getString(desc),
                Settings.ACTION_WIFI_SETTINGS, level, false);
        wifiGroup.children.add(tag);
    }

    /**
     * Raises the level for one scanned app. A flagged app gives HIGH_2 if PUA and FATAL otherwise.
     * Failing that, a suspicious repack gives HIGH_1, and failing that, the privacy risk applies
     * with the same protection-level gates as initGlobalLevel. The branches exclude each other, so
     * a flagged app's privacy risk is not considered.
     */
    public void increaseGlobalLevel(AppPrivacyInfo appPrivacyInfo) {
        ProtectionLevel pl = ScanManager.getScanSettings().getProtectionLevel();
        if (AppSettings.sPolicyConfig.isMalwareScanEnabled() && ScanManager.isFlagged(appPrivacyInfo))
            raiseGlobalLevel(ThreatClassifier.isPuaLabel(appPrivacyInfo.virusName) ? RiskLevel.HIGH_2 : RiskLevel.FATAL);
        else if (AppSettings.sPolicyConfig.isRepackedAppCheckEnabled() && ScanManager.isSuspicious(appPrivacyInfo))
            raiseGlobalLevel(RiskLevel.HIGH_1);

        else if (AppSettings.sPolicyConfig.isPrivacyScanEnabled()) {
            // Example: app risk 2 under HIGH or MEDIUM protection gives MEDIUM. Under any other
            // protection level it gives nothing, since the LOW branch also needs HIGH.
            if (ScanManager.getAppRiskLevel(appPrivacyInfo) >= 3)
                raiseGlobalLevel(RiskLevel.HIGH_1);
            else if ((pl == ProtectionLevel.HIGH || pl == ProtectionLevel.MEDIUM) && ScanManager.getAppRiskLevel(appPrivacyInfo) >= 2)
                raiseGlobalLevel(RiskLevel.MEDIUM);
            else if (pl == ProtectionLevel.HIGH && ScanManager.getAppRiskLevel(appPrivacyInfo) >= 1)
                raiseGlobalLevel(RiskLevel.LOW);
        }
        Log.debug(TAG, appPrivacyInfo.pkgName + ", " + appPrivacyInfo.appName + " increaseGlobalLevel to : " + getGlobalLevelData().getValue());
    }

    public void preAppScan() {
        // Uses setGlobalLevel rather than raiseGlobalLevel because the level must drop to the
        // lowest value, so that later raises can start from there.
        setGlobalLevel(SecurityViewModel.RiskLevel.UNKNOWN);
        // Clears the malware rows and the source lists but leaves the malware group in groups.
        getMalwareGroup().children.clear();
        clearScanLists();

        Log.info(TAG, "preAppScan, GlobalLevel: " + getGlobalLevelData().getValue());
    }

    /**
     * Clears all six result lists. It does not touch the group rows built from them.
     */
    public void clearScanLists() {
        threatItems.clear();
        puaItems.clear();
        privacyItems.clear();
        privacyWarnItems.clear();
        privacyInfoItems.clear();
        repackedItems.clear();
    }


    public LiveData<Integer> getScanStatusData() {
        return scanStatusData;
    }

    public LiveData<SecurityViewModel.RiskLevel> getGlobalLevelData() {
        return globalLevelData;
    }

    /**
     * Returns the live list, so changes by callers alter what every later method sees.
     */
    public List<SecurityViewModel.GroupTag> getGroups() {
        return groups.getValue();
    }

    /**
     * Counts child rows only, not group headers. Groups with null children add nothing.
     */
    public int getItemCount() {
        int ret = 0;
        List<SecurityViewModel.GroupTag> gs = getGroups();
        for (SecurityViewModel.GroupTag g : gs)
            if (g.children != null) ret += g.children.size();
        return ret;
    }

    public LiveData<ProtectionLevel> getProtectionLevelData() {
        return protectionLevelData;
    }

}
