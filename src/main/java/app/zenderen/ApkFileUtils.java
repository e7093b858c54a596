/*
 * Reads entries from the app's own installed APK file and copies streams in large chunks.
 * openApkZipFile opens the APK path found through the global context, openZipEntryStream gives a
 * stream for one entry, and copyStream moves the bytes.
 */
package app.zenderen;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkFileUtils {

    /**
     * This is a mutable static value, and every copyStream call allocates a buffer of this size.
     */
    public static int bufferSize  = 1048576;
    public static void copyStream(InputStream i, OutputStream o) throws IOException {
        int n;

        byte[] readBuffer = new byte[bufferSize];

        while ((n = i.read(readBuffer)) != -1) {
            o.write(readBuffer, 0, n);
        }

        // Neither stream is closed here; the caller keeps ownership of both.
        o.flush();
    }


    public static InputStream openZipEntryStream(ZipFile zipFile, String path)
    {
        ZipEntry file = zipFile.getEntry(path);
        if (file != null) {
            try {
                return zipFile.getInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A missing entry and an IOException both give null.
        return null;
    }


    public static ZipFile openApkZipFile()
    {
        Context context = GlobalState.getContext();
        String apkPath = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = null;
        try {
            // The caller owns the open ZipFile and must close it; null means it could not be
            // opened.
            zipFile = new ZipFile(apkPath);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return zipFile;
    }
}
