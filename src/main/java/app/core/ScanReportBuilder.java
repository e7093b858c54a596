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
        // Returns null for a null or non-reportable app, and also when JSON building fails, so
        // callers must handle null either way.
        if (appInfo == null || !isReportable(appInfo)) return null;
        try {
            JSONObject item = new JSONObject();
            item.put("timestamp", TimeUtils.now());
            // Installed apps are keyed by package name, files on disk by file name.
            item.put("pkg_name", appInfo.isInstalled ? appInfo.packageName : appInfo.fileName);
            item.put("app_name", appInfo.appName);
            // Version fields are omitted entirely when there is no package info rather than
            // written as null.
            if (appInfo.packageInfo != null) {
                item.put("ver_name", appInfo.packageInfo.versionName);
                item.put("ver_code", appInfo.packageInfo.versionCode);
            }
            // VirusName & VirusType
            if (AppSettings.current.isVirusInfoEnabled()) {
                ThreatClassifier threatData = new ThreatClassifier(appInfo.virusData);
                item.put("virus_name", threatData.getVirusName());
                item.put("virus_type", threatData.getVirusType());
            }
            if (!TextUtils.isEmpty(appInfo.marsKey)) {
                item.put("mars_key", appInfo.marsKey);
            }
            // Both the privacy fields and the repack flag depend on privacy info being present,
            // even though repack checking has its own setting.
            if (appInfo.privacyInfo != null) {
                // privacy level and mask
                if (AppSettings.current.isPrivacyInfoEnabled()) {
                    item.put("privacy_level", toRiskLevel(appInfo.privacyInfo.level));
                    item.put("privacy_bitmap", appInfo.privacyInfo.bitmap);
                }
                // repacked
                if (AppSettings.current.isRepackCheckEnabled()) {
                    item.put("repacked", ScanManager.isRepacked(appInfo));
                }
            }
            // vul info
            if (appInfo.vulnerabilityInfo != null && AppSettings.current.isVulnerabilityInfoEnabled()) {
                item.put("vul_level", toRiskLevel(appInfo.vulnerabilityInfo.getLevel()));
                item.put("vul_bitmap", appInfo.vulnerabilityInfo.getBitmap());
                item.put("vul_high_list", appInfo.vulnerabilityInfo.getHighList());
                item.put("vul_medium_list", appInfo.vulnerabilityInfo.getMediumList());
                item.put("vul_low_list", appInfo.vulnerabilityInfo.getLowList());
            }
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONObject buildReportJson(JSONArray infoList, long scanTime) {
        // A null list gives null, but an empty list still yields a report with an empty "apps"
        // array.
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
