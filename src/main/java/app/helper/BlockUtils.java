package app.helper;

import app.risk.BlockInfo;

/**
 * Whether a checked entry is to be shown as blocked in the given app.
 */
public class BlockUtils {
    public static boolean isBlocked(String pkgName, BlockInfo entry) {
        return entry != null && entry.isBlocked();
    }
}
