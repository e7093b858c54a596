/*
 * Packs directory trees into zip archives. collectFiles walks a directory recursively and gathers
 * regular files and empty directories. getRelativePath turns each of these into an entry name
 * relative to its root. zipDirectory and zipDirectories stream the entries into a ZipOutputStream,
 * copying file contents and writing directory entries with a trailing separator. Errors are logged
 * and reported as false, and the output stream is closed in every case.
 */
package app.zenderen;

import com.pelsavio.android.base.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    public static List<File> collectFiles(File file) {
        List<File> ret = new ArrayList<File>();
        File[] children = file.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, so such input yields an
        // empty list.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] == null) {
                    continue;
                }
                if (children[i].isFile()) {
                    ret.add(children[i]);
                    Log.debug(T, "add file: " + children[i].getName());
                }
                if (children[i].isDirectory()) {
                    // Empty or unlistable directories are kept as their own entries so they
                    // survive in the archive; non-empty directories are not added, only their
                    // contents. For root/a/b.txt plus an empty root/c the result is [root/a/b.txt,
                    // root/c].
                    if (children[i].listFiles() == null || children[i].listFiles().length == 0) { // if it's an empty dir, add it
                        ret.add(children[i]);
                        Log.debug(T, "add empty dir: " + children[i].getName());
                    } else { // not empty, collect files in subdirectory
                        ret.addAll(collectFiles(children[i]));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Builds the name by prepending each parent's name until a parent equals root. For root
     * "/data/x" and file /data/x/a/b.txt: "b.txt", then "a/b.txt", then the parent /data/x matches
     * and "a/b.txt" is returned. File.equals compares path strings, so root must be written the
     * same way as the collected paths.
     */
    public static String getRelativePath(String root, File toFile) {
        File rootFile = new File(root);
        String absolutePath = toFile.getName();
        File parent;
        while ((parent = toFile.getParentFile()) != null) {
            if (parent.equals(rootFile)) { // parent equals to root, reach the top
                return absolutePath;
            }
            absolutePath = parent.getName() + File.separator + absolutePath;
            toFile = parent;
        }

        // Reached when no ancestor matches root; the name then holds every ancestor up to the
        // filesystem top.
        return absolutePath;
    }

    public static boolean zipDirectory(String fromDir, String toPath) {
        Log.info(T, "Zipping " + fromDir + " --> " + toPath);

        List<File> files = collectFiles(new File(fromDir));
        ZipOutputStream zos = null;

        try {
            // Creates the archive or truncates an existing file at toPath.
            zos = new ZipOutputStream(new FileOutputStream(toPath));
            for (File file : files) {
                if (file.isFile()) {
                    ZipEntry zipEntry = new ZipEntry(getRelativePath(fromDir, file));
                    // Records the uncompressed size and modification time in the entry header.
                    zipEntry.setSize(file.length());
                    zipEntry.setTime(file.lastModified());
                    zos.putNextEntry(zipEntry);
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    ApkFileUtils.copyStream(bis, zos);
                    // Each input is closed right after its copy, so only one source file is open
                    // at a time.
                    AndroidUtils.closeQuietly(bis);

                    Log.debug(T, "file compressed: " + file.getCanonicalPath());
                } else {
                    // The trailing separator is what marks an entry as a directory, and a
                    // directory entry carries no data.
                    ZipEntry zipEntry = new ZipEntry(getRelativePath(fromDir, file) + File.separator);
                    zos.putNextEntry(zipEntry);

                    Log.debug(T, "dir compressed: " + file.getCanonicalPath() + File.separator);
                }
            }

            Log.info(T, "Succeeded to zip " + fromDir);
            // Returning inside try still runs finally, which closes the stream and writes the
            // zip's central directory; the archive is only complete after that.
            return true;
        } catch (FileNotFoundException fnfe) {
            Log.warn(T, "Failed to zip " + fromDir);
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            Log.warn(T, "Failed to zip " + fromDir);
            ioe.printStackTrace();
        } catch (Exception e) {
            Log.warn(T, "Failed to zip " + fromDir);
            e.printStackTrace();
        } finally {
            AndroidUtils.closeQuietly(zos);
        }

        return false;
    }

    /**
     * Zips three trees into one archive in the order data, backup, sdcard, naming each entry
     * relative to its own root. Two roots holding the same relative path produce the same entry
     * name, and ZipOutputStream rejects a duplicate name with a ZipException. That exception is
     * caught as an IOException, so the whole call returns false.
     */
    public static boolean zipDirectories(String sourceDataDir, String backupDataDir, String sdcardDir, String toPath) {
        Log.info(T, "Zipping " + sourceDataDir + " --> " + toPath);

        // All three lists are gathered before the output is opened; a missing root simply
        // contributes no entries.
        List<File> dataFiles = collectFiles(new File(sourceDataDir));
        List<File> privateFiles = collectFiles(new File(backupDataDir));
        List<File> sdcardFiles = collectFiles(new File(sdcardDir));
        ZipOutputStream zos = null;

        try {
            zos = new ZipOutputStream(new FileOutputStream(toPath));
            for (File file : dataFiles) {
                if (file.isFile()) {
                    ZipEntry zipEntry = new ZipEntry(getRelativePath(sourceDataDir, file));
                    zipEntry.setSize(file.length());
                    zipEntry.setTime(file.lastModified());
                    zos.putNextEntry(zipEntry);
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    ApkFileUtils.copyStream(bis, zos);
                    AndroidUtils.closeQuietly(bis);

                    Log.debug(T, "file compressed: " + file.getCanonicalPath());
                } else {
                    ZipEntry zipEntry = new ZipEntry(getRelativePath(sourceDataDir, file) + File.separator);
                    zos.putNextEntry(zipEntry);

                    Log.debug(T, "dir compressed: " + file.getCanonicalPath() + File.separator);
                }
            }
            for (File file : privateFiles) {
                if (file.isFile()) {
                    ZipEntry zipEntry = new ZipEntry(getRelativePath(backupDataDir, file));
                    zipEntry.setSize(file.length());
                    zipEntry.setTime(file.lastModified());
                    zos.putNextEntry(zipEntry);
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    ApkFileUtils.copyStream(bis, zos);
                    AndroidUtils.closeQuietly(bis);

                    Log.debug(T, "file compressed: " + file.getCanonicalPath());
                } else {
                    ZipEntry zipEntry = new ZipEntry(getRelativePath(backupDataDir, file) + File.separator);
                    zos.putNextEntry(zipEntry);

                    Log.debug(T, "dir compressed: " + file.getCanonicalPath() + File.separator);
                }
            }
            for (File file : sdcardFiles) {
                if (file.isFile()) {
                    ZipEntry zipEntry = new ZipEntry(getRelativePath(sdcardDir, file));
                    zipEntry.setSize(file.length());
                    zipEntry.setTime(file.lastModified());
                    zos.putNextEntry(zipEntry);
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    ApkFileUtils.copyStream(bis, zos);
                    AndroidUtils.closeQuietly(bis);

                    Log.debug(T, "file compressed: " + file.getCanonicalPath());
                } else {
                    ZipEntry zipEntry = new ZipEntry(getRelativePath(sdcardDir, file) + File.separator);
                    zos.putNextEntry(zipEntry);

                    Log.debug(T, "dir compressed: " + file.getCanonicalPath() + File.separator);
                }
            }

            // Only the first source directory is named in the success and failure logs.
            Log.info(T, "Succeeded to zip " + sourceDataDir);
            return true;
        } catch (FileNotFoundException fnfe) {
            Log.warn(T, "Failed to zip " + sourceDataDir);
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            Log.warn(T, "Failed to zip " + sourceDataDir);
            ioe.printStackTrace();
        } catch (Exception e) {
            Log.warn(T, "Failed to zip " + sourceDataDir);
            e.printStackTrace();
        } finally {
            AndroidUtils.closeQuietly(zos);
        }

        return false;
    }

    /**
     * Log tag shared by every message in this class.
     */
    private static final String T = "ZipUtil";
}
