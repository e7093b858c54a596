/*
 * Receives SD-card file callbacks through a single shared instance and forwards the matching ones
 * to the telemetry reporter or the scanner. isWatched decides each path from the scan settings.
 * With the all-files option it accepts archive and code extensions and paths containing download;
 * otherwise it accepts only .apk. Move, create and delete callbacks are reported only while the
 * policy is enabled and the path passes isSuspiciousFile, whose list also includes .tmp.
 */
package monitor;

import android.os.FileObserver;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.tmmssuite.scan.constants.SdCardScanOption;

import java.util.Locale;

import app.zenderen.GlobalState;
import agent.core.AppSettings;
import monitor2.SdCardObserver;

public class SdCardFileHandler implements SdCardObserver.SdCardListener {
    public static final SdCardFileHandler INSTANCE = new SdCardFileHandler();

    public static SdCardFileHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void onMoved(String oldPath, String newPath) {
        Log.verbose("Tele.SdCardFileHandler", "onEventMove: " + oldPath + " --> " + newPath);
        if (!AppSettings.sPolicyConfig.isEnabled()) return;
        // Either end is enough: renaming a.tmp to a.bin is reported because the old path matches.
        if (isSuspiciousFile(oldPath) || isSuspiciousFile(newPath)) {
            TelemetryReporter.onFileMovedEvent(oldPath, newPath);
        }
    }

    @Override
    public void onFileEvent(int event, String filename, String fullPath) {
        Log.verbose("Tele.SdCardFileHandler", "onEvent: " + filename + ", " + fullPath);
        if (!AppSettings.sPolicyConfig.isEnabled()) return;

        if (isSuspiciousFile(fullPath)) {
            // Any other event code for a suspicious file is only logged.
            if (event == FileObserver.CREATE || event == FileObserver.DELETE) {
                TelemetryReporter.onFileEventDetected(event, fullPath);
            }
        }
    }

    @Override
    public boolean isWatched(String file) {
        // Empty paths, disabled notifications and paths containing this app's own package name are
        // never watched.
        if (TextUtils.isEmpty(file)
                || !ScanManager.getScanSettings().isNotificationEnabled()
                || file.contains(GlobalState.getContext().getPackageName())) {
            return false;
        }

        // The English locale keeps lower-casing free of locale-specific rules, so Setup.APK
        // matches .apk on any device.
        file = file.toLowerCase(Locale.ENGLISH);
        SdCardScanOption scanOption = ScanManager.getScanSettings().getSdCardScanOption();

        if (scanOption == SdCardScanOption.ALL_FILES) {
            // Unlike isSuspiciousFile, this list leaves out .tmp.
            return file.endsWith(".apk")
                    || file.endsWith(".dex")
                    || file.endsWith(".aab")
                    || file.endsWith(".so")
                    || file.endsWith(".jar")
                    || file.endsWith(".zip")
                    || file.endsWith(".7z")
                    || file.endsWith(".rar")
                    || file.endsWith(".tar")
                    || file.contains("download");
        }

        return file.endsWith(".apk");
    }

    @Override
    public void onScanRequested(String file) {
        Log.debug("Tele.SdCardFileHandler", "scan: " + file);
        ScanManager.getScanner().loadSignatures(file);
    }

    /**
     * Expects a non-null path. The download check matches anywhere in the lower-cased path, so
     * /sdcard/Download/notes.txt counts.
     */
    public final boolean isSuspiciousFile(String fullPath) {
        fullPath = fullPath.toLowerCase(Locale.ENGLISH);
        return fullPath.endsWith(".apk")
                || fullPath.endsWith(".dex")
                || fullPath.endsWith(".aab")
                || fullPath.endsWith(".so")
                || fullPath.endsWith(".jar")
                || fullPath.endsWith(".tmp")
                || fullPath.endsWith(".zip")
                || fullPath.endsWith(".7z")
                || fullPath.endsWith(".rar")
                || fullPath.endsWith(".tar")
                || fullPath.contains("download");
    }

}
