package model;

import android.content.Context;

import java.util.Collection;

/**
 * The product's feature policy (AppSettings.sPolicyConfig): which protections, checks and permissions
 * the policy turns on, and the records it keeps. Each product implementation answers from its own
 * policy; nothing here has a default.
 */
public interface PolicyConfig {
    boolean isZtsaSupported();

    boolean isVpnSupported();

    boolean canToggleA11y();

    /** Re-reads the policy (MainActivity on start and resume). */
    void refresh(Context context);

    String getHelpUrl(Context context);

    /** Block-page server URL; the query string is appended to it as is. */
    String getServerUrl();

    boolean isFeatureAvailable();

    boolean isProtectionEnabled();

    boolean isSecureAccessEnabled();

    // Scanning
    boolean isVirusScanEnabled();

    boolean isMalwareScanEnabled();

    boolean isPrivacyScanEnabled();

    boolean isPrivacyRiskEnabled();

    boolean isRepackScanEnabled();

    boolean isRepackCheckEnabled();

    boolean isRepackedAppCheckEnabled();

    boolean isStorageCheckEnabled();

    // Fields of the scan report
    boolean isVirusInfoEnabled();

    boolean isPrivacyInfoEnabled();

    boolean isVulnerabilityInfoEnabled();

    // Device checks
    boolean isRootCheckEnabled();

    boolean isScreenLockCheckEnabled();

    boolean isUsbDebugCheckEnabled();

    boolean isDeveloperOptionsCheckEnabled();

    boolean isOsVersionCheckEnabled();

    boolean isSecurityPatchCheckEnabled();

    boolean isWifiCheckEnabled();

    boolean isSslCheckEnabled();

    boolean isPasswordPolicyEnabled();

    boolean isPasswordCompliant(Context context);

    // Permissions the policy needs
    boolean isDeviceAdminEnabled();

    boolean isDeviceAdminRequired();

    boolean isStorageEnabled();

    boolean isLocationEnabled();

    boolean isLocationLdpEnabled();

    boolean isLocationRequiredByPolicy();

    boolean isLocationRequiredByFeature();

    boolean isPhoneNumberEnabled();

    boolean isPhoneNumberRequired();

    boolean isNotificationAccessEnabled();

    boolean isNotificationListenerRequired();

    boolean isDrawOverAppsEnabled();

    boolean isOverlayRequired();

    void setPermissionGranted(String permission, boolean granted);

    /**
     * Read by telemetry (TelemetryReporter, SdCardFileHandler), DeviceUtils.isScanReady and
     * PrivacyAppDetail's approve button.
     */
    boolean isEnabled();

    // VPN
    Collection<String> filterApps(Context context, Collection<String> apps, String[] excludedApps);

    boolean isAllowMode();

    boolean isBlockEncryptedDns();

    boolean isAutoReconnect();

    boolean isTmAlwaysOn();

    // Records and logs
    void logEvent(String event);

    void logVpnEvent(String event);

    void record(String data, String action);

    void addBlockEvent(String categoryName, String rootDomain, int type, int level, String reason,
            int category, long time);

    void addVirusRecord(String packageName, String filePath, String message, boolean repacked,
            boolean manualScan);

    void addRepackRecord(String packageName, String filePath, boolean manualScan);

    void addPrivacyRecord(String packageName, String filePath, int riskLevel, String leakBitmap,
            boolean manualScan);

    String getSummary();

    void exportLogs(Context context, String path);
}
