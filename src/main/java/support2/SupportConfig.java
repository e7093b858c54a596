/*
 * Implements SystemInfoProvider for log collection and upload. Many getters return fixed constants
 * whose contents do not match their method names; for example, getModel returns a path and
 * getVersion a log directory. The remaining methods assemble data from app-wide stores.
 * getOperatorName builds a multi-line diagnostic text, getPhoneNumber picks a user identifier
 * through fallbacks, refreshState zips two directories into the collection path and exports policy
 * logs, and resetState stops collection and starts the upload confirmation. The class keeps no
 * fields, and every method reads from static helpers or the passed Context.
 */
package support2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.support.ConfirmUploadLog;
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.unified.helpers.MdmHelper;
import com.pelsavio.unified.helpers.PreferenceStore;

import agent.core.AppSettings;
import app.about.AppInfo;
import app.about.DeviceUtils;
import app.zenderen.UserUtil;
import app.zenderen.ZipUtil;
import support.LogCollectionController;
import support.SystemInfoProvider;
import zenvoria.LogManager;

import java.io.File;

public class SupportConfig implements SystemInfoProvider {

  private static final String TAG = "SupportConfig";

  @Override
  public String getSerial(Context context) {
    return "MXDR";
  }

  @Override
  public String getModel(Context context) {
    return "/prod/taurus/";
  }

  @Override
  public String getSimSerial(Context context) {
    return "taurus";
  }

  @Override
  public String getDeviceName(Context context) {
    return null;
  }

  @Override
  public String getCarrierName(Context context) {
    return "ticket-upload.example";
  }

  @Override
  public String getBrand(Context context) {
    return "/ProductWS/Neutral.asmx";
  }

  @Override
  public String getLocale(Context context) {
    return "diagnostics-intake.example";
  }

  @Override
  public String getVersion(Context context) {
    // This resolves to the Log folder under the external cache directory. When getExternalCacheDir
    // returns null, File treats the parent as absent, and the result is just "Log" made absolute
    // against the working directory.
    return new File(context.getExternalCacheDir(), "Log").getAbsolutePath();
  }

  @Override
  public int getSignalLevel(Context context) {
    return 22;
  }

  @Override
  public String getRegion(Context context) {
    return AppInfo.getVersion();
  }

  @Override
  public long getTimestamp() {
    // 50 << 20 is 50 × 1,048,576 = 52,428,800, computed as an int and widened to long.
    return 50 << 20;
  }

  @Override
  public boolean isAvailable(Context context) {
    return true;
  }

  @Override
  public void flush() {
  }

  @Override
  public String getOperatorName(Context context) {
    StringBuilder info = new StringBuilder();
    // Blank lines split the output into blocks. After the policy summary comes one Crash_<name>
    // line for each entry of AppInfo.tabNames, showing the crash flag stored under that name.
    info.append("\nApiServer  = ").append(PreferenceStore.getApiServer()).append("\n\n");
    info.append("\nFcmToken   = ").append(PreferenceStore.getFcmToken()).append("\n\n");
    info.append("\nBRAND      = ").append(Build.BRAND);
    info.append("\nDEVICE     = ").append(Build.DEVICE);
    info.append("\nProductCode= ").append(PreferenceStore.getProductCode());
    info.append("\nEngine     = ").append(ScanManager.getScanner().getEngineVersion());
    info.append("\nPattern    = ").append(ScanManager.getPatternVersion()).append("\n\n");
    info.append("\nUserId     = ").append(UserUtil.getUserId());
    info.append("\nMdmProvider= ").append(MdmHelper.getStoredId());
    info.append("\nMdmMode    = ").append(MdmHelper.getMode()).append("\n\n");
    info.append("\nA11y       = ").append(TmA11yService.isAccessibilityEnabled(context)).append("\n\n");
    info.append(AppSettings.sPolicyConfig.getSummary());
    for (String name : AppInfo.tabNames) {
      info.append("\nCrash_").append(name).append("\t= ").append(PreferenceStore.isCrashed(name));
    }
    Log.error(TAG, "getExtraBaseInfo: " + info);
    return info.toString();
  }

  @Override
  public String getNetworkType(Context context) {
    return PreferenceStore.getOrCreateXdrDeviceId();
  }

  @Override
  public String getCountryCode(Context context) {
    // The stored value is decrypted on every call, and nothing is cached here.
    return TmEncrypt.decryptStr("!CRYPT!20B1E0F46552587BDA83D338A244E1CBEAA0B607944");
  }

  @Override
  public String getSubscriberId(Context context) {
    return "TMMS";
  }

  @Override
  public String getPhoneNumber(Context context) {
    // Tries four sources in order: stored email, entered email, the ZTSA user, and finally the
    // device id followed by a fixed domain suffix. TextUtils.isEmpty treats null and "" alike, and
    // the last step always yields a non-empty string, even when the id is null.
    String mdmUser = PreferenceStore.getEmail();
    if (TextUtils.isEmpty(mdmUser)) {
      mdmUser = PreferenceStore.getInputEmail();
    }
    if (TextUtils.isEmpty(mdmUser)) {
      mdmUser = ZtsaPreferences.getZtsaUser();
    }
    if (TextUtils.isEmpty(mdmUser)) {
      mdmUser = PreferenceStore.getOrCreateXdrDeviceId() + "@fallback-user.example";
    }
    return mdmUser;
  }

  @Override
  public String getLine1Number(Context context) {
    return null;
  }

  @Override
  public void refreshState(Context context) {
    // Archives are named as path plus file name with no separator, so the collected-log path must
    // end with one. Each zip has its own try, so a failure in the first does not skip the second.
    // Policy export runs after both, outside any try.
    final String path = LogCollectionController.getCollectedLogs(context, LogManager.isEnabled());
    try {
      // app_logs sits beside the files directory, in the parent of getFilesDir.
      File files = new File(context.getFilesDir().getParentFile(), "app_logs");
      ZipUtil.zipDirectory(files.getAbsolutePath(), path + "app_logs.zip");
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      File access = new File(context.getExternalCacheDir(), "mars_sdk");
      ZipUtil.zipDirectory(access.getAbsolutePath(), path + "mars_sdk.zip");
    } catch (Exception e) {
      e.printStackTrace();
    }

    AppSettings.sPolicyConfig.exportLogs(context, path);
  }

  @Override
  public void resetState(Context context) {
    // Collection is stopped before the initialized flag is cleared and before ConfirmUploadLog
    // starts for the current process name.
    LogCollectionController.stopCollection(context, true);
    AppInfo.initialized.set(false);
    ConfirmUploadLog.start(context, DeviceUtils.getProcessName(context), true);
  }

  @Override
  public String formatValue(Context context, String titleType) {
    // token_alert_msg must hold a string-compatible specifier for titleType. Without one the
    // argument is ignored, and a specifier such as %d throws IllegalFormatConversionException.
    return String.format(context.getString(R.string.token_alert_msg), titleType);
  }
}
