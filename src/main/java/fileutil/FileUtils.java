package fileutil;

import java.io.File;

/** File helpers of the scan engine manager and the pattern loader. */
public final class FileUtils {
    private FileUtils() {}

    /** Deletes a file, or a folder with everything under it. Returns whether it is gone. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) return true;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) delete(child);
        }
        return file.delete();
    }
}
