package app.dalvavan;

import android.content.Context;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.unified.helpers.DeviceAdminHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.settings2.DeviceAdminComponents;
import app.upload.DeviceSettings;
import model.PolicyConfig;

/**
 * The feature policy of the device-management product: scanning and device checks are on, the
 * management server's profile decides passcode, web protection and real-time scan, and the
 * zero-trust / VPN features of the SaaS product are absent.
 */
public class DalvavanPolicyConfig implements PolicyConfig {
    private static final String TAG = "DalvavanPolicyConfig";
    private final Context context;

    public DalvavanPolicyConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    private boolean enrolled() {
        return DalvavanServer.getInstance(context).isEnrolled();
    }

    @Override public boolean isZtsaSupported() { return false; }
    @Override public boolean isVpnSupported() { return false; }
    @Override public boolean canToggleA11y() { return true; }

    /** The policy comes from the management server: ask it for pending commands. */
    @Override public void refresh(Context context) { DalvavanServer.getInstance(context).pollAsync(); }

    /** The help page on the management server, as the SaaS product's is on its service. */
    @Override public String getHelpUrl(Context context) { return serverOrigin() + "/help"; }

    @Override public String getServerUrl() { return serverOrigin() + "/blockpage?"; }

    /** The management server's scheme and host, from the profile's server URL. */
    private String serverOrigin() {
        android.net.Uri server = android.net.Uri.parse(
                DalvavanServer.getInstance(context).getConfiguration().getString("ServerURLnoCert", ""));
        return server.getScheme() + "://" + server.getEncodedAuthority();
    }

    @Override public boolean isFeatureAvailable() { return enrolled(); }
    @Override public boolean isProtectionEnabled() { return enrolled(); }
    @Override public boolean isSecureAccessEnabled() { return false; }
    @Override public boolean isVirusScanEnabled() { return true; }
    @Override public boolean isMalwareScanEnabled() { return true; }
    @Override public boolean isPrivacyScanEnabled() { return false; }
    @Override public boolean isPrivacyRiskEnabled() { return false; }
    @Override public boolean isRepackScanEnabled() { return true; }
    @Override public boolean isRepackCheckEnabled() { return true; }
    @Override public boolean isRepackedAppCheckEnabled() { return true; }
    @Override public boolean isStorageCheckEnabled() { return true; }
    @Override public boolean isVirusInfoEnabled() { return true; }
    @Override public boolean isPrivacyInfoEnabled() { return false; }
    @Override public boolean isVulnerabilityInfoEnabled() { return true; }
    @Override public boolean isRootCheckEnabled() { return true; }
    @Override public boolean isScreenLockCheckEnabled() { return true; }
    @Override public boolean isUsbDebugCheckEnabled() { return true; }
    @Override public boolean isDeveloperOptionsCheckEnabled() { return true; }
    @Override public boolean isOsVersionCheckEnabled() { return true; }
    @Override public boolean isSecurityPatchCheckEnabled() { return true; }
    @Override public boolean isWifiCheckEnabled() { return true; }
    @Override public boolean isSslCheckEnabled() { return true; }

    /** The passcode payload of the profile turned the passcode requirement on. */
    @Override public boolean isPasswordPolicyEnabled() { return DeviceSettings.isPasscodeEnabled(context); }

    @Override public boolean isPasswordCompliant(Context context) {
        return DeviceAdminHelper.isPasswordComplexityMet(context, DeviceAdminComponents.getPasswordComplexity());
    }

    /** Lock, wipe and the passcode policy need the device admin. */
    @Override public boolean isDeviceAdminEnabled() { return true; }
    @Override public boolean isDeviceAdminRequired() { return true; }
    @Override public boolean isStorageEnabled() { return true; }
    @Override public boolean isLocationEnabled() { return true; }
    @Override public boolean isLocationLdpEnabled() { return false; }
    @Override public boolean isLocationRequiredByPolicy() { return true; }
    @Override public boolean isLocationRequiredByFeature() { return false; }
    @Override public boolean isPhoneNumberEnabled() { return true; }
    @Override public boolean isPhoneNumberRequired() { return false; }
    @Override public boolean isNotificationAccessEnabled() { return false; }
    @Override public boolean isNotificationListenerRequired() { return false; }
    @Override public boolean isDrawOverAppsEnabled() { return false; }
    @Override public boolean isOverlayRequired() { return false; }

    @Override public void setPermissionGranted(String permission, boolean granted) {
        Log.info(TAG, "permission " + permission + ": " + granted);
    }

    /** Scanning, telemetry and approvals run once the device is enrolled. */
    @Override public boolean isEnabled() { return enrolled(); }

    @Override public Collection<String> filterApps(Context context, Collection<String> apps, String[] excludedApps) {
        List<String> result = new ArrayList<>(apps);
        if (excludedApps != null)
            result.removeAll(Arrays.asList(excludedApps));
        return result;
    }

    /** filterApps gives the apps the VPN covers (allow mode), as VpnUtil.getTargetApps reads it. */
    @Override public boolean isAllowMode() { return true; }
    @Override public boolean isBlockEncryptedDns() { return false; }
    @Override public boolean isAutoReconnect() { return false; }
    @Override public boolean isTmAlwaysOn() { return false; }

    @Override public void logEvent(String event) { Log.info(TAG, "event: " + event); }
    @Override public void logVpnEvent(String event) { Log.info(TAG, "vpn event: " + event); }
    @Override public void record(String data, String action) { Log.info(TAG, "record " + action + ": " + data); }

    @Override public void addBlockEvent(String categoryName, String rootDomain, int type, int level, String reason,
                                        int category, long time) {
        Log.info(TAG, "blocked " + rootDomain + " (" + categoryName + ", " + reason + ")");
    }

    @Override public void addVirusRecord(String packageName, String filePath, String message, boolean repacked,
                                         boolean manualScan) {
        Log.info(TAG, "virus " + packageName + ": " + message);
    }

    @Override public void addRepackRecord(String packageName, String filePath, boolean manualScan) {
        Log.info(TAG, "repacked " + packageName);
    }

    @Override public void addPrivacyRecord(String packageName, String filePath, int riskLevel, String leakBitmap,
                                           boolean manualScan) {
        Log.info(TAG, "privacy " + packageName + ": " + riskLevel);
    }

    @Override public String getSummary() {
        return "product=DALVAVAN, enrolled=" + enrolled() + ", server=" + getServerUrl();
    }

    @Override public void exportLogs(Context context, String path) {
        Log.info(TAG, "exportLogs: " + path);
    }
}
