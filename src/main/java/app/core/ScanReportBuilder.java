/*
 * Turns scanned app information into JSON for reporting: buildAppJson makes one object per app
 * that needs attention, and buildReportJson wraps a caller-built array of those objects with a
 * scan time. Which fields appear in an app object depends on AppSettings.sPolicyConfig switches
 * read at build time, so the same app can give different JSON under different policies. A
 * JSONException makes either method return null rather than a partial object.
 */
package app.core;

import android.text.TextUtils;

import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.unified.helpers.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import agent.core.AppSettings;
import app.scan2.AppPrivacyInfo;
import app.scan2.ThreatClassifier;

public class ScanReportBuilder extends ScanManager {

    public static JSONObject buildAppJson(AppPrivacyInfo appInfo) {
        // Null input and apps rejected by needsAttention both give null, so callers must skip
        // nulls before adding results to the array.
        if (appInfo == null || !needsAttention(appInfo)) return null;
        try {
            JSONObject item = new JSONObject();
            item.put("timestamp", TimeUtils.now());
            // External apps are identified by file path, so for them pkg_name holds a path rather
            // than a package name.
            item.put("pkg_name", !appInfo.isExternal ? appInfo.pkgName : appInfo.filePath);
            item.put("app_name", appInfo.appName);
            // Version fields are omitted entirely when package info is missing.
            if (appInfo.pkgInfo != null) {
                item.put("ver_name", appInfo.pkgInfo.versionName);
                item.put("ver_code", appInfo.pkgInfo.versionCode);
            }
            // VirusName & VirusType
            if (AppSettings.sPolicyConfig.isVirusInfoEnabled()) {
                // Virus fields are added only when the policy enables virus info.
                ThreatClassifier threatData = new ThreatClassifier(appInfo.virusName);
                item.put("virus_name", threatData.getName());
                item.put("virus_type", threatData.getCategory());
            }
            // Omitted when the key is null or empty.
            if (!TextUtils.isEmpty(appInfo.rawMarsKey)) {
                item.put("mars_key", appInfo.rawMarsKey);
            }
            // Without a mars result the privacy and repack fields are left out whatever the policy
            // says.
            if (appInfo.marsResult != null) {
                // privacy level and mask
                if (AppSettings.sPolicyConfig.isPrivacyInfoEnabled()) {
                    // The level goes through normalizeScore while the leak bitmap is sent as
                    // stored.
                    item.put("privacy_level", normalizeScore(appInfo.marsResult.privacyRiskLevel));
                    item.put("privacy_bitmap", appInfo.marsResult.leakBitmap);
                }
                // repacked
                if (AppSettings.sPolicyConfig.isRepackCheckEnabled()) {
                    item.put("repacked", ScanManager.isSuspicious(appInfo));
                }
            }
            // vul info
            if (appInfo.vul != null && AppSettings.sPolicyConfig.isVulnerabilityInfoEnabled()) {
                // Needs both a vulnerability object and the policy switch; the level is normalized
                // like the privacy level.
                item.put("vul_level", normalizeScore(appInfo.vul.getVulRisk()));
                item.put("vul_bitmap", appInfo.vul.getVulBitmap());
                item.put("vul_high_list", appInfo.vul.getVulHighList());
                item.put("vul_medium_list", appInfo.vul.getVulMediumList());
                item.put("vul_low_list", appInfo.vul.getVulLowList());
            }
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject buildReportJson(JSONArray infoList, long scanTime) {
        // Unlike per-app items, the timestamp here is the caller's scanTime, not the current time.
        if (infoList == null) return null;
        JSONObject data = new JSONObject();
        try {
            data.put("timestamp", scanTime).put("apps", infoList);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }
}
