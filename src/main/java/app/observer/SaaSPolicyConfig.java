/*
 * Answers the app's policy and feature questions from the server-sent policy in ProtectionState,
 * the ZTSA preferences and the build mode. It sends detections, permissions and block events to
 * the SaaS backend through logTakeAction, or to TelemetryReporter. Most getters are one-line
 * reads. The larger logic builds the per-app VPN list in ZTSA mode, writes a secure-access
 * diagnostics file, and opens the main screen after asking the server for tenant and policy.
 * Whether ZTNP is connected is the switch several methods share: it decides allow versus disallow
 * mode, which branch of the app list is built, and part of hasCreditOrTrial.
 */
package app.observer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;
import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.entsecurity.saas.ztsa.SwgAgent;
import com.pelsavio.entsecurity.saas.ztsa.SwgCallbacks;
import com.pelsavio.entsecurity.saas.ztsa.ZtnpAgent;
import com.pelsavio.entsecurity.saas.ztsa.ZtnpCallbacks;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaHelper;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;
import com.pelsavio.unified.helpers.StringHelper;

import monitor.TelemetryReporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import app.about.AppInfo;
import app.core.AppPrefs;
import app.launch.AbTestConfig;
import app.zenderen.AppConstants;
import app.zenderen.AppListUtil;
import app.zenderen.DeviceIdGenerator;
import app.token.ProtectionState;
import app.token.SaasNetApi;

import app.support.BackgroundExecutor;

import policy.PolicyConfig;

/**
 * Holds no fields of its own: every answer is read at call time, so a policy change in
 * ProtectionState shows on the next call without touching this object.
 */
public class SaaSPolicyConfig implements PolicyConfig, model.PolicyConfig {
  // ---- model.PolicyConfig: the product's feature policy, answered from the policy the server
  // last sent (ProtectionState); an absent key is off.

  private static boolean policy(String key) {
    return ProtectionState.getInstance().flag(key);
  }

  @Override public boolean isZtsaSupported() { return SaaSConst.isZtsaMode(); }
  @Override public boolean isVpnSupported() { return true; }
  /**
   * Inverted: when the policy turns the accessibility key on, the user may not toggle
   * accessibility, and with no such key the toggle is allowed.
   */
  @Override public boolean canToggleA11y() { return !policy("accessibility"); }
  @Override public void refresh(Context context) { SaasNetApi.requestPolicy(false); }
  @Override public String getHelpUrl(Context context) { return SaasNetApi.baseUrl() + "/help"; }
  @Override public String getServerUrl() { return SaasNetApi.baseUrl() + "/blockpage?"; }
  @Override public boolean isFeatureAvailable() { return ProtectionState.getInstance().isPolicyActive(); }
  @Override public boolean isProtectionEnabled() { return ProtectionState.getInstance().isSecureBrowsingEnabled(); }
  @Override public boolean isSecureAccessEnabled() { return SaaSConst.isZtsaMode(); }
  /**
   * Several getters share one key: malware_scan backs the virus, malware and virus-info checks, so
   * one policy key switches all three together; privacy_scan, repack_check, device_admin, location
   * and phone_number are shared the same way.
   */
  @Override public boolean isVirusScanEnabled() { return policy("malware_scan"); }
  @Override public boolean isMalwareScanEnabled() { return policy("malware_scan"); }
  @Override public boolean isPrivacyScanEnabled() { return policy("privacy_scan"); }
  @Override public boolean isPrivacyRiskEnabled() { return policy("privacy_scan"); }
  @Override public boolean isRepackScanEnabled() { return policy("repack_check"); }
  @Override public boolean isRepackCheckEnabled() { return policy("repack_check"); }
  @Override public boolean isRepackedAppCheckEnabled() { return policy("repack_check"); }
  @Override public boolean isStorageCheckEnabled() { return policy("storage_scan"); }
  @Override public boolean isVirusInfoEnabled() { return policy("malware_scan"); }
  @Override public boolean isPrivacyInfoEnabled() { return policy("privacy_scan"); }
  @Override public boolean isVulnerabilityInfoEnabled() { return policy("vulnerability_check"); }
  @Override public boolean isRootCheckEnabled() { return policy("root_check"); }
  @Override public boolean isScreenLockCheckEnabled() { return policy("screen_lock_check"); }
  @Override public boolean isUsbDebugCheckEnabled() { return policy("usb_debug_check"); }
  @Override public boolean isDeveloperOptionsCheckEnabled() { return policy("developer_options_check"); }
  @Override public boolean isOsVersionCheckEnabled() { return policy("os_version_check"); }
  @Override public boolean isSecurityPatchCheckEnabled() { return policy("security_patch_check"); }
  @Override public boolean isWifiCheckEnabled() { return policy("wifi_check"); }
  @Override public boolean isSslCheckEnabled() { return policy("ssl_check"); }
  @Override public boolean isPasswordPolicyEnabled() { return policy("password_policy"); }
  @Override public boolean isPasswordCompliant(Context context) {
    // Compliant whenever password_policy is off; with it on, the answer follows the lock-screen
    // check, e.g. policy on and no lock screen gives false.
    return !isPasswordPolicyEnabled() || DeviceIdGenerator.isLockScreenEnabled(context);
  }
  @Override public boolean isDeviceAdminEnabled() { return policy("device_admin"); }
  @Override public boolean isDeviceAdminRequired() { return policy("device_admin"); }
  /**
   * True if either key is set, e.g. malware_scan off and storage_scan on still reports storage as
   * enabled.
   */
  @Override public boolean isStorageEnabled() { return isMalwareScanEnabled() || isStorageCheckEnabled(); }
  @Override public boolean isLocationEnabled() { return policy("location"); }
  @Override public boolean isLocationLdpEnabled() { return policy("location"); }
  @Override public boolean isLocationRequiredByPolicy() { return policy("location"); }
  /**
   * Follows the Wi-Fi check rather than any location key.
   */
  @Override public boolean isLocationRequiredByFeature() { return isWifiCheckEnabled(); }
  @Override public boolean isPhoneNumberEnabled() { return policy("phone_number"); }
  @Override public boolean isPhoneNumberRequired() { return policy("phone_number"); }
  @Override public boolean isNotificationAccessEnabled() { return policy("notification_access"); }
  @Override public boolean isNotificationListenerRequired() { return policy("notification_access"); }
  @Override public boolean isDrawOverAppsEnabled() { return policy("draw_over_apps"); }
  @Override public boolean isOverlayRequired() { return policy("draw_over_apps"); }
  /**
   * Logs the permission name as the action, with the text granted or denied, through
   * recordPermission.
   */
  @Override public void setPermissionGranted(String permission, boolean granted) { recordPermission(permission, granted); }
  /** Scanning, telemetry and approvals run once a policy applies. */
  @Override public boolean isEnabled() { return ProtectionState.getInstance().isPolicyActive(); }
  /**
   * False only in ZTSA mode while ZTNP is connected, because isDisallowModeOff is the negation of
   * that connection; that is also the case in which buildDisallowList builds a disallow list.
   */
  @Override public boolean isAllowMode() { return !SaaSConst.isZtsaMode() || isDisallowModeOff(); }
  @Override public boolean isBlockEncryptedDns() { return isDnsBlocked(); }
  @Override public boolean isTmAlwaysOn() { return policy("always_on"); }
  @Override public void logEvent(String event) { SaasNetApi.logTakeAction("event", event); }
  @Override public void logVpnEvent(String event) { SaasNetApi.logTakeAction("tm_vpn", event); }
  /**
   * logTakeAction takes the action first, so the two arguments are passed in swapped order.
   */
  @Override public void record(String data, String action) { SaasNetApi.logTakeAction(action, data); }
  @Override public void addBlockEvent(String categoryName, String rootDomain, int type, int level,
      String reason, int category, long time) {
    // Only the root domain, category name and reason are sent, joined by single spaces; type,
    // level, category and time are not passed on.
    SaasNetApi.logTakeAction("tm_wtp", rootDomain + " " + categoryName + " " + reason);
  }
  @Override public void addVirusRecord(String packageName, String filePath, String message,
      boolean repacked, boolean manualScan) {
    // Sends the package name and message only; the file path and both flags are not sent.
    SaasNetApi.logTakeAction("tm_virus", packageName + " " + message);
  }
  @Override public void addRepackRecord(String packageName, String filePath, boolean manualScan) {
    SaasNetApi.logTakeAction("tm_repack", packageName);
  }
  @Override public void addPrivacyRecord(String packageName, String filePath, int riskLevel,
      String leakBitmap, boolean manualScan) {
    // The risk level is appended as a decimal number, e.g. level 3 for package p sends "p 3".
    SaasNetApi.logTakeAction("tm_privacy", packageName + " " + riskLevel);
  }
  @Override public String getSummary() { return describeState(); }
  @Override public void exportLogs(Context context, String path) { dumpDiagnostics(context, path); }

  @Override
  public void logError(String tag, String message, int code, String extra, boolean b) {
    // Forwards the first four arguments to TelemetryReporter; the boolean is not passed.
    TelemetryReporter.onPrivacyDetected(tag, message, code, extra);
  }

  @Override
  public void logDetection(String tag, String name, String detail, boolean b, boolean b2) {
    // Passes the first flag on and drops the second.
    TelemetryReporter.onVirusDetected(tag, name, detail, b);
  }

  @Override
  public void dumpDiagnostics(Context context, String filename) {
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    try {
      // Writes secure_access.txt inside the directory given as filename, replacing any earlier
      // file of that name. It holds the ZTNP state, domains and IP ranges, then the SWG state and
      // apps, then the accessibility and VPN flags and three app lists.
      File outfile =
          new File(filename, "secure_access.txt");
      fos = new FileOutputStream(outfile);
      bos = new BufferedOutputStream(fos);
      StringBuilder sb = new StringBuilder();
      sb
          .append("ZtnpAvailable: ")
          .append(ZtsaHelper.isZtnaEnabled())
          .append("\n")
          .append("ZtnpStatus: ")
          .append(ZtsaPreferences.getZtnpStatus())
          .append("\n")
          .append("ZtnpFqdn: ")
          .append(ZtsaPreferences.getZtnpFqdnServer())
          .append("\n")
          .append("ZtnpTunIp: ")
          .append(ZtsaPreferences.getZtnpTunIp())
          .append("\n")
          .append("ZtnpError: ")
          .append(ZtnpCallbacks.getErrorName(ZtsaPreferences.getZtnpErrorCode()))
          .append("\t")
          .append(ZtnpCallbacks.getErrorMessage(ZtsaPreferences.getZtnpErrorCode()))
          .append("\n")
          .append("ZtnpResources: ")
          .append(ZtsaPreferences.getZtnpResources()).append("\n")
      ;
      Collection<String> ztnpDomains = ZtsaPreferences.getDomains();
      // A null domain or range set leaves out its whole section, header included.
      if (ztnpDomains != null) {
        sb.append("\nZtnpDomainList: \n");
        for (String domain : ztnpDomains) {
          sb.append("\t").append(domain).append("\n");
        }
      }
      Set<Pair<Long, Long>> ranges = ZtsaPreferences.getIpRanges();
      if (ranges != null) {
        sb.append("\nZtnpIpList: \n");
        for (Pair<Long, Long> range : ranges) {
          // Each range is printed from its first and second longs as two IPv4 addresses, start --
          // end.
          sb.append("\t")
              .append(ZtsaPreferences.formatIpv4(range.first))
              .append(" -- ")
              .append(ZtsaPreferences.formatIpv4(range.second))
              .append("\n");
        }
      }
      sb.append("\n")
      ;
      // getBytes uses the platform default charset.
      bos.write(sb.toString().getBytes());
      bos.write((
          "SwgAvailable: " + ZtsaHelper.isSwgEnabled() + "\n"
              + "SwgAvailable: " + ZtsaPreferences.getSwgStatus() + "\n"
              + "SwgFqdn: " + ZtsaPreferences.getSwgFqdnServer() + "\n"
              + "SwgError: " + SwgCallbacks.describeError(ZtsaPreferences.getErrorCode()) + "\t"
              + SwgCallbacks.getErrorMessage(ZtsaPreferences.getErrorCode()) + "\n"
      ).getBytes());
      // formatAppList returns an empty string for a null collection, so a missing list writes
      // nothing.
      bos.write(formatAppList(ZtsaPreferences.getSwgApps(), "Swg apps").getBytes());
      bos.write(("\n"
          + "A11y: " + TmA11yService
          .isAccessibilityEnabled(context) + "\n"
          + "VpnConnected: " + VpnUtil.isSystemVpnActive(context) + "\n"
          + "TmVpn: " + VpnUtil.isTmVpnRunning() + "\n"
          + "VPN allow mode: " + VpnUtil.isAllowModeActive() + "\n"
          + "BlockEncryptedDns: " + AbTestConfig.getBlockEcptDns() + "\n"
          + "AutoReconnectDefault: " + AbTestConfig.isVpnAutoReconnect() + "\n"
          + "AutoReconnectFinal: " + ProtectionState.getInstance().isAutoReconnect() + "\n"
          + ""
      ).getBytes());
      bos.write(formatAppList(VpnUtil.getSupportedApps(AppInfo.appContext),
          "VPN set apps"
      ).getBytes());
      bos.write(formatAppList(VpnUtil.getTargetApps(),
          "VPN affected apps"
      ).getBytes());
      bos.write(formatAppList(AbTestConfig.getStoredBlockedApps(),
          "VPN incompatible apps"
      ).getBytes());
      bos.flush();
    } catch (Exception ex) {
      // Any failure is only printed and the method returns normally, so the file may hold just the
      // part written before the error.
      ex.printStackTrace();
    } finally {
      AppConstants.closeQuietly(bos);
    }
  }

  /**
   * Returns an empty string for null and only the header for an empty collection, e.g. ["a","b"]
   * with head "Swg apps" gives "\nSwg apps: \n\ta\n\tb\n".
   */
  public final String formatAppList(Collection<String> apps, String head) {
    StringBuilder sb = new StringBuilder();
    if (apps != null) {
      sb.append("\n").append(head).append(": \n");
      for (String app : apps) {
        sb.append("\t").append(app).append("\n");
      }
    }
    return sb.toString();
  }

  @Override
  public boolean isAccessibilityGranted() {
    return ProtectionState.getInstance().isAccessibilityGranted();
  }

  @Override
  public boolean isDnsBlocked() {
    return ProtectionState.getInstance().isDnsBlocked();
  }

  @Override
  public boolean isAppFilterEnabled() {
    return ProtectionState.getInstance().isAppFilterEnabled();
  }

  @Override
  public boolean isIpListEnabled() {
    return ProtectionState.getInstance().isIpListEnabled();
  }

  @Override
  public boolean isTunnelConnected() {
    return ProtectionState.getInstance().isTunnelConnected();
  }

  @Override
  public boolean isTrafficBlocked() {
    return ProtectionState.getInstance().isTrafficBlocked();
  }

  @Override
  public boolean isTunnelReady() {
    return ProtectionState.getInstance().isTunnelReady();
  }

  @Override
  public boolean isSwgReady() {
    return ProtectionState.getInstance().isSwgReady();
  }

  @Override
  public boolean isSupported() {
    return true;
  }

  @Override
  public boolean isNotRestricted() {
    // A rooted device counts as restricted.
    return !DeviceIdGenerator.isRooted();
  }

  @Override
  public boolean isLoggingEnabled() {
    return ProtectionState.getInstance().isLoggingEnabled();
  }

  @Override
  public boolean isUpdatePending() {
    return ProtectionState.getInstance().isUpdatePending();
  }

  @Override
  public boolean isVpnEnabled() {
    return ProtectionState.getInstance().isVpnEnabled();
  }

  @Override
  public boolean isPolicyActive() {
    return ProtectionState.getInstance().isPolicyActive();
  }

  @Override
  public boolean isAutoReconnect() {
    return ProtectionState.getInstance().isAutoReconnect();
  }

  @Override
  public boolean isSecureBrowsingEnabled() {
    return ProtectionState.getInstance().isSecureBrowsingEnabled();
  }

  @Override
  public boolean isSaaSReady() {
    return true;
  }

  @Override
  public boolean isDisallowModeOff() {
    // Allow mode and both branches of buildDisallowList depend on this value.
    return !ZtsaPreferences.isZtnpConnected();
  }

  @Override
  public boolean isSaaSConfigured() {
    return SaaSConst.isZtsaMode();
  }

  @Override
  public void logEvent(String tag, String eventName, boolean b) {
    // Routes to the repacked-app telemetry call; the flag is not passed.
    TelemetryReporter.onRepackedDetected(tag, eventName);
  }

  @Override
  public boolean isSyncEnabled() {
    return ProtectionState.getInstance().isSyncEnabled();
  }

  @Override
  public boolean isProxyDisabled() {
    return false;
  }

  @Override
  public void onVpnStarting(String reason) {
    // SWG is started only when auto-connect is allowed; the reason argument is not forwarded, and
    // a fixed label is sent instead.
    if (ZtsaHelper.canAutoConnectSwg()) {
      SwgAgent.bindThenStart("before vpn starting");
    }
  }

  @Override
  public void onSessionChange(String tag) {
    // Both agents are stopped and unbound with the same tag, SWG first, on every session change.
    SwgAgent.stopAndUnbind(AppInfo.appContext, tag);
    ZtnpAgent.stopAndUnbind(tag, false);
  }

  @Override
  public boolean hasCreditOrTrial() {
    // Checks three levels in turn: at least 3 always passes, at least 2 passes only while SWG is
    // connected, and at least 1 passes only while ZTNP is connected. For example, 2 with SWG down
    // and ZTNP up returns true through the last check, while 0 is always false.
    long block = AbTestConfig.getBlockEcptDns();
    boolean ok = block >= 3;
    if (ok) {
      return true;
    }
    if (ZtsaPreferences.isSwgConnected()) {
      ok = block >= 2;
    } else {
      ok = false;
    }
    if (ok) {
      return true;
    }
    ok = false;
    if (ZtsaPreferences.isZtnpConnected()) {
      ok = block >= 1;
    }
    if (ok) {
      return true;
    }
    return false;
  }

  @Override
  public void postLaunchMainActivity(Context context) {
    // Hands the launch to BackgroundExecutor instead of running it on the caller's thread.
    BackgroundExecutor.execute(() -> launchMainActivity(context));
  }

  @Override
  public String getClientId(Context context) {
    // Always null, so callers must handle a missing client id.
    return null;
  }

  public static void launchMainActivity(Context context) {
    // Tenant and policy are requested before the Activity check, so a non-Activity context still
    // triggers both requests and then returns.
    SaasNetApi.requestTenant();
    SaasNetApi.requestPolicy(false);
    try {
      if (!(context instanceof Activity)) {
        return;
      }
      // MainActivity opens only when the stored credit is not valid, as a new task.
      if (!AppPrefs.isCreditValid()) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // In ZTSA mode the app list is rebuilt; otherwise it is returned unchanged.
  @Override
  public Collection<String> filterApps(Context context, Collection<String> originals,
      String[] options) {
    if (SaaSConst.isZtsaMode()) {
      return buildDisallowList(context, originals, options);
    }
    return originals;
  }

  public final Collection<String> buildDisallowList(Context context, Collection<String> originals,
      String[] options) {
    // The package list returned for false serves only the disallow branch below.
    List<String> exclusions = AppListUtil.getInstalledPackages(context, false);
    // ZTNP not connected: keep the given list as a new copy, add the SWG apps to it and remove the
    // fixed package.
    if (isDisallowModeOff()) {
      Collection<String> apps = new ArrayList<>(originals);
      VpnUtil.addApps(context, apps, ZtsaPreferences.getSwgApps(), true);
      apps.remove("com.microsoft.windowsintune.companyportal");
      return apps;
    }
    // ZTNP connected: start from the packages returned for true and drop those returned for false
    // and the SWG apps. Then add this app, the fixed package, the options and the stored blocked
    // apps; a List keeps duplicates, so entries can repeat.
    List<String> apps = AppListUtil.getInstalledPackages(context, true);
    apps.removeAll(exclusions);
    apps.removeAll(ZtsaPreferences.getSwgApps());
    apps.add(context.getPackageName());
    apps.add("com.microsoft.windowsintune.companyportal");
    apps.addAll(Arrays.asList(options));
    apps.addAll(AbTestConfig.getStoredBlockedApps());
    Log.info("SaaSPolicyConfig", "Ztsa disallow mode, apps: " + apps.size());
    for (String app : apps) {
      Log.verbose("SaaSPolicyConfig", "Ztsa disallow app: " + app);
    }
    return apps;
  }

  @Override
  public void recordTraffic(String host, String appname, int trimmedLength, int len,
      boolean yes, int blockCount, long time) {
    // Forwards host, app name, both lengths and time; the flag and block count are not sent.
    SaasNetApi.reportWtpHistory(host, appname, trimmedLength, len, time);
  }

  @Override
  public void recordPermission(String action, boolean b) {
    SaasNetApi.logTakeAction(action, b ? "granted" : "denied");
  }

  @Override
  public void recordState(String action, String message) {
    SaasNetApi.logTakeAction(action, message);
  }

  @Override
  public String describeState() {
    // Four lines, each led by a newline; ClpId is taken from the active token by getJwtCid.
    return "\nPolicy = " + AppPrefs.getLastPolicy()
        + "\nCreditValid = " + AppPrefs.isCreditValid()
        + "\nClpId = " + StringHelper.getJwtCid(AppPrefs.getActiveToken())
        + "\nMdmRegisterPath = " + AppPrefs.getMdmRegisterPath();
  }
}
