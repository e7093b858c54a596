/*
 * Static helpers around the engine services returned by ProtectionEngine.getInstance(). They turn
 * an approved-app config into whitelist and exclusion calls on the scan config, and decide when to
 * start pattern updates and scans. They also run the periodic checks that JobScheduleService
 * triggers and derive risk levels and labels for display. The only state kept here is the two
 * atomic counters scanType and scanProgress; everything else is read from the engine services on
 * each call.
 */
package com.pelsavio.entsecurity.common.scanner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.db.MdmTrustEntry;
import app.db.PrivacyEntry;

import app.zenderen.AndroidUtils;
import app.zenderen.AppListUtil;

import app.about.AppInfo;

import app.scan.api.UpdateInfoApi;
import app.scan.api.ScanApi;
import app.scan.api.SettingsApi;
import app.scan.api.EngineApi;

import app.scan2.AppPrivacyInfo;
import app.scan2.ScanSettings;

import app.provider.ProtectionEngine;

import agent.core.AppSettings;

public class ScanManager
{
  private static final String TAG = "ScanUtil";
  
  /**
   * Kind of scan last requested through setScanType: updateApprovedApps sets 4 and a scheduled
   * scan sets 2. It is atomic because job threads and other callers share it.
   */
  public static final AtomicInteger scanType = new AtomicInteger(0);
  /**
   * Progress value shared across threads through setScanProgress and getScanProgress. Nothing here
   * interprets its range.
   */
  public static final AtomicInteger scanProgress = new AtomicInteger(0);
  
  /**
   * Synchronized so two config pushes cannot diff against the same whitelist at once. Entries
   * found both in "data" and in the stored whitelist are left alone. New ones go to
   * addWhitelistEntry, and stored ones missing from "data" go to addExclusion.
   */
  public static synchronized void updateApprovedApps(JSONObject config)
  {
    Log.debug(TAG, "updateApprovedApps: " + config);
    
    // A null config changes nothing. A config without "data", or with an empty array, instead
    // clears the cache when the whitelist is non-empty.
    if (config == null) return;
    
    try {
      
      List<MdmTrustEntry> current = ScanManager.getApprovedApps();
      Log.debug(TAG, "current in db: " + current.size());
      
      for (MdmTrustEntry entry : current) {
        Log.debug(TAG, "current in db: " + entry);
      }
      
      JSONArray data = config.optJSONArray("data");
      
      boolean dataChanged = false;
      
      if (data != null && data.length() > 0) {
        
        List<MdmTrustEntry> add = new ArrayList<MdmTrustEntry>();
        List<MdmTrustEntry> remove = new ArrayList<MdmTrustEntry>();
        
        for (int i = 0; i<data.length(); i++) {
          JSONObject item = data.getJSONObject(i);
          // Missing fields default to "" and 0, so an item without package_id still yields an
          // entry and is compared like any other.
          String packageId = item.optString("package_id", "");
          String pubic_key_sha = item.optString("public_key_sha1", "");
          int versionCode = item.optInt("ver_code", 0);
          
          MdmTrustEntry trust = new MdmTrustEntry(packageId, pubic_key_sha, versionCode);
          
          // Matching uses MdmTrustEntry equality. The loop strips every duplicate from current, so
          // none of them lands in remove. Example: current holds A twice and data holds A once, so
          // both copies go and A is neither added nor excluded.
          if (current.contains(trust)) {
            current.remove(trust);
            while (current.contains(trust)) {
              current.remove(trust);
            }
          } else {
            add.add(trust);
          }
        }
        
        // whatever is left in the db but not in the new list gets deleted
        remove.addAll(current);
        
        for (MdmTrustEntry entry : remove) {
          Log.debug(TAG, "delete: " + entry);
          
          ScanManager.getScanConfig().addExclusion(
              entry.getPackageName(), 
              entry.getCertHash(), 
              entry.getVersionCode());
        }
        
        for (MdmTrustEntry entry : add) {
          Log.debug(TAG, "insert: " + entry);
          
          ScanManager.getScanConfig().addWhitelistEntry(
              entry.getPackageName(), 
              entry.getCertHash(), 
              entry.getVersionCode());
        }
        
        // Identical lists leave dataChanged false, so no scan is started.
        dataChanged = remove.size() > 0 || add.size() > 0;
      } else {
        if (current.size() > 0) {
          Log.debug(TAG, "clear approved apps");
          
          ScanManager.getScanConfig().clearCache();
          dataChanged = true;
        }
      }
      
      if (dataChanged) {
        // Blocks the calling thread for 2 seconds before the scan decision.
        AndroidUtils.sleep(2000);
        
        // The rescan happens only while the pattern updater reports isSupported false. Otherwise
        // the change is applied without a scan.
        if (!ScanManager.getPatternUpdater().isSupported()) {
          Log.debug(TAG, "start scanning after approved apps changed ...");
          ScanManager.setScanType(4);
          ScanManager.startScan("updateApprovedApps");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Starts the updater only when both the scanner's isEngineReady and the updater's isSupported
   * are false, and returns whether it started. alwaysUpdate is passed unchanged to createScanner.
   */
  public static boolean updatePattern(boolean alwaysUpdate)
  {
    if (!ScanManager.getScanner().isEngineReady() && !ScanManager.getPatternUpdater().isSupported()) {
      Log.info(TAG, "Update pattern...");
      ScanManager.getPatternUpdater().createScanner(AppInfo.appContext, alwaysUpdate).start();
      return true;
    }
    
    Log.warn(TAG, "update pattern ignored, ScanRunning: " + ScanManager.getScanner().isEngineReady() + ", PatternUpdating: " + ScanManager.getPatternUpdater().isSupported());
    return false;
  }
  
  public static void resetScanConfig()
  {
    ScanApi config = ScanManager.getScanConfig();
    
    // Zeroing the update time comes before the scan-state calls. clearCache is always the last
    // step.
    config.setUpdateTime(0L);
    config.resetScanState();
    
    config.cancelScan();
    config.refreshScan();
    config.startScan();
    config.stopScan();
    
    config.clearCache();
  }
  
  /**
   * Scores below 100 pass through unchanged. Scores of 100 and above map to (score - 150) / 50,
   * floored at 0. Examples: 120 gives -30/50 = 0, 249 gives 1, and 300 gives 3.
   */
  public static int normalizeScore(int score)
  {
    if( score >= 100 ) {
      score -= 150;
      score /= 50;
      if (score < 0) score = 0;
    }
    return score;
  }
  
  public static void runScheduledChecks(int times)
  {
    boolean scheduledScan = false;
    
    // Nothing runs unless the license is both valid and active.
    if (!AppSettings.sLicenseManager.isValid() || !AppSettings.sLicenseManager.isActive()) {
      return;
    }
    
    if (ScanManager.isPatternUpdateDue()) {
      if (times == 0) {
        // Only the first run (sub-id 0, from onStartCommand) waits 30 seconds before checking.
        AndroidUtils.sleep(30*1000);
      }
      int index = 0;
      // Polls at most 30 times, 10 seconds apart (about 5 minutes), while the scanner reports
      // isEngineReady and an update is still due.
      while (index++ < 30 && ScanManager.getScanner().isEngineReady()) {
        if (ScanManager.isPatternUpdateDue()) {
          int loopDelaySec = 10;
          Log.info(TAG, "scan is running, check new pattern after " + loopDelaySec + " seconds");
          AndroidUtils.sleep(loopDelaySec*1000);
        } else {
          break;
        }
      }
      
      // If the engine or updater is still busy, the update is left for a later job run rather than
      // forced.
      if (ScanManager.getScanner().isEngineReady() || ScanManager.getPatternUpdater().isSupported()) {
        Log.warn(TAG, "scan is running or updating, check new pattern in next job");
      } else if (ScanManager.isPatternUpdateDue()) {
        Log.warn(TAG, "checking new pattern ... jobSubId: " + times);
        ScanManager.updatePattern(false);
      }
    }
    
    final long oneDayMs = 24*3600000L;
    
    // A last scan time of 0 makes the elapsed time huge, so a scan is scheduled.
    if (TimeUtils.now() - ScanManager.getScanConfig().getLastScanTime() >= oneDayMs) {
      scheduledScan = true;
    }
    
    if (scheduledScan) {
      if (!ScanManager.getScanner().isEngineReady() && !ScanManager.getPatternUpdater().isSupported()) {
        Log.warn(TAG, "schedule scan ...");
        ScanManager.setScanType(2);
        ScanManager.startScan("schedule");
      }
    }
    
    // Each run drops history older than 730 days.
    ScanManager.getScanConfig().clearHistoryBefore(System.currentTimeMillis() - (long)(2*365*oneDayMs));
    
    // User properties are sent only when times is a multiple of 4 (0, 4, 8, ...).
    if (times % 4 == 0) {
      FirebaseTracker.setUserProperty(FirebaseTracker.PROPERTY.UP_SdScan_Enabled, ScanManager.getScanSettings().isNotificationEnabled());
      FirebaseTracker.setUserProperty(FirebaseTracker.PROPERTY.UP_SdScan_Type, ScanManager.getScanSettings().getSdCardScanOption().name());
    }
  }
  
  public static List<MdmTrustEntry> getApprovedApps()
  {
    return ScanManager.getScanConfig().getWhitelist();
  }
  
  public static Drawable loadAppIcon(Context context, PrivacyEntry entry, int iconSize)
  {
    Drawable icon = null;
    try {
      // Install type 1 takes the icon of the installed package and scales it. Any other type reads
      // the icon from the APK file path at the requested size. Failures return null.
      if (entry.getInstallType() == 1) {
        icon = AppListUtil.getAppIcon(entry.getPkgName());
        if (icon != null) {
          icon = AndroidUtils.scaleDrawable(context, icon, iconSize);
        }
      } else {
        icon = AppListUtil.getApkIcon(entry.getFilePath(), iconSize);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return icon;
  }
  
  public static long getLastPatternUpdateTime()
  {
    // The pattern updater's name is parsed as the last update time, which isPatternUpdateDue
    // subtracts from now.
    return AndroidUtils.safeParseLong(ScanManager.getPatternUpdater().getName());
  }
  
  public static String getLastScanDescription()
  {
    return formatLastScanned(ScanManager.getScanConfig().getLastScanTime());
  }
  
  public static void setScanProgress(int value)
  {
    scanProgress.set(value);
  }
  
  public static int getScanProgress()
  {
    return scanProgress.get();
  }
  
  public static void setScanType(int value)
  {
    scanType.set(value);
  }
  
  public static int getScanType()
  {
    return scanType.get();
  }
  
  public static UpdateInfoApi getPatternUpdater()
  {
    return ProtectionEngine.getInstance().getReportService();
  }
  
  public static CharSequence getPatternVersion()
  {
    return ScanManager.getPatternUpdater().getDescription();
  }
  
  public static int getAppRiskLevel(AppPrivacyInfo entry)
  {
    int level = 0;
    // Returns 0 when privacy risk is disabled, the entry is null, or no marsResult exists.
    if (!AppSettings.sPolicyConfig.isPrivacyRiskEnabled() || (entry == null) || entry.marsResult == null) {
      return level;
    }
    
    int score = entry.marsResult.privacyRiskLevel;
    level = normalizeScore(score);
    
    return level;
  }
  
  public static String getPrivacyLabel(ScanSettings settings)
  {
    int privacyLevel = settings.getRiskLevel();
    int resId = R.string.low_privacy;
    // Level 3 maps to high and 2 to medium. Level 1 and every other value, including 0, map to
    // low.
    switch (privacyLevel) {
    case 3:
      resId = R.string.high_privacy;
      break;
    case 2:
      resId = R.string.medium_privacy;
      break;
    case 1:
    default:
      resId = R.string.low_privacy;
      break;
  }
    return AppInfo.appContext.getString(resId);
  }
  
  public static ScanApi getScanConfig()
  {
    return ProtectionEngine.getInstance().getBlockService();
  }
  
  public static EngineApi getScanner()
  {
    return ProtectionEngine.getInstance().getRatingService();
  }
  
  public static SettingsApi getScanSettings()
  {
    return ProtectionEngine.getInstance().getUrlChecker();
  }
  
  public static String getStringById(@StringRes int id)
  {
    return AppInfo.appContext.getString(id);
  }
  
  public static String getFormattedString(@StringRes int resId, Object... varArgs)
  {    
    return AppInfo.appContext.getString(resId, varArgs);
  }
  
  public static String formatLastScanned(long lastScanned)
  {
    long elapsedMs = TimeUtils.now() - lastScanned;
    
    // Picks the largest unit with a non-zero count. Example: 90 minutes gives 0 days, then 1 hour,
    // shown with the singular word. Over 1000 days, including a last scan of 0, gives "". Under a
    // minute, or a future timestamp, falls through to just now.
    long elapsedDay = elapsedMs/(24*3600000);
    if (elapsedDay > 1000L) {
      return "";
    } else if (elapsedDay > 0) {
      return getFormattedString(R.string.last_scanned_desc, 
                                elapsedDay + " " + (elapsedDay == 1 ? getStringById(R.string.day) : getStringById(R.string.days)));
    }
    
    long elapsedHour = elapsedMs/(3600000);
    if (elapsedHour > 0) {
      return getFormattedString(R.string.last_scanned_desc, 
                                elapsedHour + " " + (elapsedHour == 1 ? getStringById(R.string.hour) : getStringById(R.string.hours)));
    }
    
    long elapsedMin = elapsedMs/(60000);
    if (elapsedMin > 0) {
      return getFormattedString(R.string.last_scanned_desc, 
                                elapsedMin + " " + (elapsedMin == 1 ? getStringById(R.string.minute) : getStringById(R.string.minutes)));
    }
    
    return getStringById(R.string.just_now);
  }
  
  public static boolean needsAttention(AppPrivacyInfo privacy)
  {
    // When privacy risk is off the level is 0, so that test alone passes only if the protection
    // level value is 0 or below.
    return isFlagged(privacy) || isSuspicious(privacy) || getAppRiskLevel(privacy) >= getScanSettings().getProtectionLevel().getValue();
  }
  
  public static boolean hasPatternVersion()
  {
    CharSequence patternVersion = ScanManager.getPatternVersion();
    // An empty version, or "unknown" in any letter case, counts as no version.
    return !TextUtils.isEmpty(patternVersion) && !patternVersion.toString().equalsIgnoreCase("unknown");
  }
  
  public static boolean isSuspicious(AppPrivacyInfo info)
  {
    if (!AppSettings.sPolicyConfig.isRepackCheckEnabled() || (info == null) || (info.marsResult == null)) {
      return false;
    }
    
    // Either a negative width in marsResult or a negative repack original value marks the app. A
    // null repack only disables the second test.
    return info.marsResult.width < 0 || (info.repack != null && info.repack.getRepackIsOriginal() < 0);
  }
  
  public static boolean isScanRunning()
  {
    return ProtectionEngine.getInstance().getRatingService().isUpdating();
  }
  
  public static boolean isFlagged(AppPrivacyInfo privacy)
  {
    // Requires virus scanning enabled and a non-empty virus name. A null privacy entry gives
    // false.
    return AppSettings.sPolicyConfig.isVirusScanEnabled() && privacy != null && !TextUtils.isEmpty(privacy.virusName);
  }
  
  public static boolean isPatternUpdateDue()
  {
    // Due once the elapsed time since getLastPatternUpdateTime reaches the auto-update interval.
    return TimeUtils.now() - ScanManager.getLastPatternUpdateTime() >= ScanManager.getScanSettings().getAutoUpdateInterval();
  }
  
  public static void startScan(String reason)
  {
    try {
      
      Log.info(TAG, "scan for " + reason);
      // Exceptions from the scanner call are printed and swallowed, so callers such as
      // runScheduledChecks carry on with their remaining steps.
      ScanManager.getScanner().stopEngine();
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
