/*
 * Small filesystem helpers: the app's data directory path with a trailing slash, the used byte
 * count of the filesystem holding a path, and trimming of a "_#" suffix from a string.
 */
package app.storage;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;

public class StorageUtils {

    public static String getDataDirPath(Context context) {
        String dataDirPath;
        try {
            // If the package lookup throws, the parent of the files directory is used instead.
            dataDirPath = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (Exception e) {
            dataDirPath = context.getFilesDir().getParent();
        }
        // The trailing slash lets callers append file names directly.
        if (!dataDirPath.endsWith("/")) {
            dataDirPath += "/";
        }
        return dataDirPath;
    }

    public static long getSdCardUsedSize(String path) {
        long usedSize = 0;
        try {
            // A failure here, such as an invalid path, is swallowed, so the method returns 0.
            StatFs statFs = new StatFs(path);
            long nTotalBlocks = statFs.getBlockCount();
            long nAvailableBlocks = statFs.getAvailableBlocks();
            long nBlocSize = statFs.getBlockSize();
            // Available blocks exclude reserved ones, so reserved space counts as used; for
            // example, 1000 total, 400 available and 4096-byte blocks give 2,457,600.
            usedSize = (nTotalBlocks - nAvailableBlocks) * nBlocSize;

            Log.info(path + ", SD card used size: " + usedSize);
        } catch (Exception e) {
        }

        return usedSize;
    }

    // Cuts off everything from the first "_#" on, if it is not at the start.
    public static String trimHashSuffix(String raiseHostBase64) {
        if (TextUtils.isEmpty(raiseHostBase64)) {
            // A null or empty input is returned unchanged.
            return raiseHostBase64;
        }
        final int posHashBegin = raiseHostBase64.indexOf("_#");
        // The first occurrence is used, so "abc_#1_#2" becomes "abc".
        if (posHashBegin > 0) {
            raiseHostBase64 = raiseHostBase64.substring(0, posHashBegin);
        }
        return raiseHostBase64;
    }
}
