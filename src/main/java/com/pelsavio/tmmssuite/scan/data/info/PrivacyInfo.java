/*
 * Builds a description of an app or APK file (name, version, icon, whether package data could be
 * loaded) plus key/value entries parsed from a packed string. create() maps the type string to
 * AppType and loads PackageInfo through the PackageManager. It falls back to the not-installed
 * constructor when nothing loads; otherwise it fills in a missing name from the app label. Both
 * constructors end in parseEntries, which splits the string into three parts, keeps parts
 * according to the current protection level, and hands the result to addEntries for splitting on
 * "|" and "@".
 */
package com.pelsavio.tmmssuite.scan.data.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel;
import com.pelsavio.tmmssuite.scan.internal.ScanSettings;

import java.util.ArrayList;
import java.util.List;

import feature.FeatureFlags;

public class PrivacyInfo {
    public static final class PrivacyEntry {
        public final String key;
        public final String value;

        public PrivacyEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    @Deprecated
    public enum AppType {
        APP, PACKAGE, NONE
    }

    /**
     * PACKAGE reads the archive at path and ignores packageName; APP looks up an installed package
     * by name and ignores path. NONE, or any exception from the lookup, yields null.
     */
    public static PackageInfo loadPackageInfo(Context context, String packageName, String path, AppType type) {

        PackageManager packageManager = context.getPackageManager();
        try {
            if (type == AppType.PACKAGE) {
                return packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            } else if (type == AppType.APP) {
                return packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;

    }
    public static PrivacyInfo create(Context context, String packageName, String appName, String sourcePath, String fileEntries, String apptype) {
        PackageManager packageManager = context.getPackageManager();
        AppType type;
        try {
            // valueOf throws on null or on any name other than APP, PACKAGE or NONE, so a value
            // such as "apk" becomes NONE and loadPackageInfo then returns null.
            type = AppType.valueOf(apptype);
        } catch (Exception e) {
            type = AppType.NONE;
        }

        PackageInfo packageInfo = PrivacyInfo.loadPackageInfo(context, packageName, sourcePath, type);
        if (packageInfo == null) {
            return new PrivacyInfo(context, packageName, appName, fileEntries, type);
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (type == AppType.PACKAGE) {
            // Archive info does not point at the file itself; setting both paths lets the label
            // and icon calls below read resources from the APK at sourcePath.
            applicationInfo.sourceDir = sourcePath;
            applicationInfo.publicSourceDir = sourcePath;
        }
        // get app name if it's empty.
        if (TextUtils.isEmpty(appName)) {
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        }
        // get version name.
        String versionName = packageInfo.versionName;
        Drawable icon = packageManager.getApplicationIcon(applicationInfo);
        return new PrivacyInfo(context, packageName, appName, versionName, icon, fileEntries, type, true);

    }
    /**
     * The only mutable field; every other field is fixed at construction.
     */
    public Context context;

    public final String packageName;
    public final String appName;
    public final String versionName;
    public final Drawable icon;
    /**
     * Null when fileEntries is null or empty, otherwise an array that may be empty.
     */
    public final PrivacyEntry[] privacyEntries;
    public final boolean installed;
    public final AppType appType;

    // not installed
    public PrivacyInfo(Context context, String packageName, String appName, String fileEntries, AppType type) {
        // versionName and icon stay null and installed is false.
        this(context, packageName, appName, null, null, fileEntries, type, false);
    }

    // installed
    public PrivacyInfo(Context context, String packageName, String appName,
            String versionName, Drawable icon, String fileEntries, AppType type, boolean installed) {
        this.context = context;
        this.packageName = packageName;
        this.appName = appName;
        this.versionName = versionName;
        this.icon = icon;

        // Reads the protection level from ScanSettings now, so the chosen entries reflect the
        // level at construction time and are not recomputed later.
        this.privacyEntries = parseEntries(fileEntries);
        this.installed =  installed;
        this.appType = type;
    }

    /**
     * Parses the privacy entries of the levels enabled by the current protection level.
     */
    public final PrivacyEntry[] parseEntries(String fileEntries) {
        // Empty input gives null rather than an empty array, which callers must handle.
        if (TextUtils.isEmpty(fileEntries)) {
            return null;
        }
        List<PrivacyEntry> privacyInfos = new ArrayList<PrivacyEntry>();
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        StringBuilder sb3 = new StringBuilder();
        // splitEntries fills the three builders, read here as three parts in order.
        FeatureFlags.splitEntries(fileEntries, sb1, sb2, sb3);
        String txt0 = sb1.toString();
        String txt1 = sb2.toString();
        String txt2 = sb3.toString();

        int protectLevel = ScanSettings.getProtectionLevel().getValue();
        Log.debug("TMMS.privacy info:" + txt0 + "," + txt1 + "," + txt2);

        // The first non-empty part is the base. At HIGH the later parts are appended; at MEDIUM
        // only the next part is appended; other levels keep the base alone. Example: parts "a@1",
        // "b@2", "c@3" at MEDIUM give "a@1|b@2", which yields two entries.
        if (!TextUtils.isEmpty(txt0)) {

            if (protectLevel == ProtectionLevel.HIGH.getValue()) {
                txt0  = txt0 + "|" + txt1 + "|" + txt2;
            } else if (protectLevel == ProtectionLevel.MEDIUM.getValue()) {
                txt0  = txt0 + "|" + txt1;
            }
            addEntries(txt0, privacyInfos);

        } else if (!TextUtils.isEmpty(txt1)) {

            // When the first part is empty, MEDIUM keeps only the second part, and only HIGH adds
            // the third.
            if (protectLevel == ProtectionLevel.HIGH.getValue()) {
                txt1 = txt1 + "|" + txt2;
            }
            addEntries(txt1, privacyInfos);

        } else if (!TextUtils.isEmpty(txt2)) {

            // The third part alone is used at every level.
            addEntries(txt2, privacyInfos);
        }
        Log.debug("TMMS.privacy List:" + privacyInfos);
        return privacyInfos.toArray(new PrivacyEntry[0]);
    }

    public final void addEntries(String txt2, List<PrivacyEntry> privacyInfos) {
        String[] paths = txt2.split("\\|");
        for (int i = 0; i < paths.length; i++) {
            String[] psp = paths[i].split("@");
            Log.debug("TMMS.privacy []:" + paths[i]);
            if ( psp.length > 1) {
                privacyInfos.add(new PrivacyEntry(psp[0], psp[1]));
            }
        }
    }

}
