/*
 * Static helpers for process, device and UI state. They report the current process suffix, the
 * battery-optimization exemption, storage access, the calling thread, scan readiness and an
 * identifier-based authorization. They also open URLs, show the soft keyboard and remove an app by
 * file path or package name. Several rely on the application context stored on AppInfo.
 * getProcessName and logRunningProcesses derive the process suffix the same way. isScanReady
 * builds on hasStoragePermission, and removeApp on isAbsolutePath, before it hands storage work to
 * the disk-IO executor and announces the result on the EventBus.
 */
package app.about;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.unified.event.BaseEvent;

import app.crypto.AesCrypto;
import app.launch.AbTestConfig;
import app.storage.ScanFeatureManager;
import app.support.BackgroundExecutor;
import app.zenderen.PackageUtil;
import event.model.PayloadEvent;
import org.greenrobot.eventbus.EventBus;
import monitor2.SdCardObserver;
import agent.core.AppSettings;

import java.io.File;
import java.util.List;

public class DeviceUtils {

    /**
     * Computes the text after the first colon of the current process name on the first call and
     * caches it in AppInfo.versionSuffix. For example, "pkg:remote" gives "remote". "pkg", a null
     * name or a colon at index 0 gives "main". Later calls return the cached value.
     */
    public static String getProcessName(Context ctx) {
        if (AppInfo.versionSuffix == null) {
            String pid = PackageUtil.getCurrentProcessName(ctx);
            String type = "main";
            if (pid != null) {
                int i = pid.indexOf(":");
                if (i > 0) {
                    type = pid.substring(i + 1);
                }
            }
            AppInfo.versionSuffix = type;
        }
        return AppInfo.versionSuffix;
    }

    /**
     * True only for a non-empty string that starts with "/". removeApp uses this to tell a file
     * path from a package name.
     */
    public static boolean isAbsolutePath(String fullPath){

        if (!TextUtils.isEmpty(fullPath) && fullPath.startsWith("/"))
            return true;

        return false;
    }


    /**
     * Asks PowerManager whether this package is exempt from battery optimizations, and reports
     * true if the service is unavailable. AppInfo.appContext must already be set.
     */
    public static boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) AppInfo.appContext.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            return powerManager.isIgnoringBatteryOptimizations(AppInfo.appContext.getPackageName());
        }
        return true;
    }

    public static boolean isMainThread(){
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasStoragePermission(Context ctx) {
        ApplicationInfo applicationInfo = ctx.getApplicationInfo();
        int targetSdkVersion = applicationInfo.targetSdkVersion;
        // All-files access decides the result only when both the device and the app's target SDK
        // are Android 11 (R) or later. Otherwise both the legacy read and write permissions must
        // be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && targetSdkVersion >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            boolean writeExternalResult = ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean readExternalResult = ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            return writeExternalResult && readExternalResult;
        }
    }

    /**
     * Encrypts a fixed feature string with the given identifier and accepts it when the result
     * equals the built-in value or the key from AbTestConfig. A null or empty identifier, or any
     * exception during encryption, yields false.
     */
    public static boolean isAuthorized(final String imei) {
        boolean isPSEm = false;
        try {
            if (!TextUtils.isEmpty(imei)) {
                String feature = "*#tm11#";
                String secret = AesCrypto.encrypt(feature, imei, true);
                if (!secret.isEmpty() && (secret.equals("D89F22C40E436205F1DC27CB7CF53CD1") || secret.equals(AbTestConfig.getSupperKey()))) {
                    isPSEm = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPSEm;
    }

    public static void showKeyboard(final InputMethodManager imm, final EditText edt) {
        imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Logs the pid and colon suffix of each running process that has this app's uid, naming
     * suffix-less ones "main" as getProcessName does. Exceptions are printed and swallowed.
     */
    public static void logRunningProcesses() {
        try {
            Log.error("XdrUtil", "start checking self progresses ...");
            ActivityManager manager = (ActivityManager) AppInfo.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                //get a list of running processes
                List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo aList : list) {
                    if (aList.uid == AppInfo.appContext.getApplicationInfo().uid) {
                        if (aList.processName != null) {
                            String type = "main";
                            int i = aList.processName.indexOf(":");
                            if (i > 0) {
                                type = aList.processName.substring(i + 1);
                            }
                            Log.info("XdrUtil", "\t running pid: " + aList.pid + ", " + type);
                        }
                    }
                }
            }
            Log.error("XdrUtil", "completed checking self progresses.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A valid license is checked first. After that, SdCardObserver must be inactive and storage
     * access granted. Then either the engine must be ready with the feature supported, or the
     * policy config must be enabled.
     */
    public static boolean isScanReady(Context ctx) {

        if (!AppSettings.sLicenseManager.isValid()) {
            return false;
        }

        boolean isSync = ScanManager.getScanner().isEngineReady() &&
                ScanFeatureManager.get().isSupported();

        boolean scanAllowed = !SdCardObserver.isActive() &&
                hasStoragePermission(ctx) &&
                (isSync || AppSettings.sPolicyConfig.isEnabled());

        return scanAllowed;
    }

    /**
     * Focuses the field at once, then shows the keyboard 500 ms later through the view's message
     * queue. Without an input method service only focus is taken, and any exception is printed.
     */
    public static void focusAndShowKeyboard(Context ctx, final EditText edt) {
        try {
            edt.requestFocus();
            InputMethodManager imm = (InputMethodManager) ctx.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                edt.postDelayed(() -> showKeyboard(imm, edt), 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a browsable VIEW intent for the parsed URL. If no activity handles it the error is
     * printed; other exceptions still propagate.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            it.setData(Uri.parse(url));
            context.startActivity(it);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A value that isIsAbsolutePath accepts is treated as a file. It is deleted, with a missing
     * file counting as success, before the history update and the removal event. Any other value
     * is taken as a package name, and the system uninstall screen opens for it, e.g.
     * "package:com.example.app".
     */
    public static void removeApp(Context context, String data, int retDel, boolean shouldCloseDetails) {
        AppSettings.sPolicyConfig.record(data, "click to remove");
        if (isAbsolutePath(data)) {
            File apk = new File(data);
            boolean removeResult = true;
            if (apk.exists()) {
                removeResult = apk.delete();
            }
            if (removeResult) {
                // A positive retDel updates the history entry; otherwise the entry is removed and
                // cleared. Room refuses the main thread, so the removal is posted once that is done.
                BackgroundExecutor.executeOnDiskIO(() -> {
                    if (retDel > 0) {
                        ScanManager.getScanConfig().updateStatus(data, retDel);
                    } else {
                        ScanManager.getScanConfig().ignoreThreat(data);
                        ScanManager.getScanConfig().deleteFile(data);
                    }
                    EventBus.getDefault().post(new PayloadEvent(data, BaseEvent.EventType.ACTION_APP_REMOVED));
                });
                // The activity finishes as soon as the disk work is queued, without waiting for it
                // to complete.
                if (shouldCloseDetails && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        } else {
            Uri packageURI = Uri.parse("package:" + data);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            // NEW_TASK lets the uninstall screen start even when the context is not an activity.
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            try {
                context.startActivity(uninstallIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
