/*
 * Event announcing one scanned app. It carries either a full AppPrivacyInfo result or, through the
 * type-only constructor, loose fields that the caller fills in.
 */
package event.model;

import android.text.TextUtils;

import com.pelsavio.unified.event.BaseEvent;

import app.scan2.AppPrivacyInfo;

public class AppScanEvent extends BaseEvent{
    public int scannedCount;
    public int totalCount;
    public String packageName;
    public String issue;
    public boolean forced;

    public AppPrivacyInfo scanResult;

    public AppScanEvent(EventType type) {
        super(type);
    }

    /**
     * Copies pkgName and virusName out of the result. A null result or a null forced throws
     * NullPointerException.
     */
    public AppScanEvent(AppPrivacyInfo scanResult, Boolean forced) {
        super(EventType.ACTION_APP_SCANNED);
        this.scanResult = scanResult;
        this.packageName = scanResult.pkgName;
        this.issue = scanResult.virusName;
        this.forced = forced;
    }

    public AppPrivacyInfo getScanResult() {
        return scanResult;
    }

    /**
     * Falls back from the app name to the package name to the file path. With no result it returns
     * the packageName field, which may be null.
     */
    public String getDisplayName() {
        if (scanResult != null) {
            if (!TextUtils.isEmpty(scanResult.appName)) {
                return scanResult.appName;
            } else if (!TextUtils.isEmpty(scanResult.pkgName)) {
                return scanResult.pkgName;
            } else {
                return scanResult.filePath;
            }
        } else {
            return packageName;
        }
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public String toString() {
        // Progress counts are printed only when no result is attached.
        if (scanResult != null) {
            return scanResult.toString();
        } else {
            return "[event: " + type + ", pkg:" + packageName + ", issue: " + issue +
                    ", " + scannedCount + "/" + totalCount + "]";
        }
    }
}
