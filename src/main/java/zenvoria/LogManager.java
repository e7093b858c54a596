/*
 * Manages collected log files on disk. It finds the log root through LogCollectionController's
 * provider, keeps zip, bak, collect and crash directories under that root, and packs collected
 * logs into timestamped zip files. compress2 first moves leftover zips from the zip directory into
 * the collect directory. It then zips that directory with the signout and purchase directories and
 * deletes it once the zip succeeds. The static enabled flag is shared by all instances and picks
 * which directory getCollectDir returns.
 */
package zenvoria;

import android.content.Context;

import com.pelsavio.android.base.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.zenderen.FileUtil;
import app.zenderen.ZipUtil;
import support.LogCollectionController;

public class LogManager {
    public static final String TAG = TagUtil.tagFor(LogManager.class);

    /**
     * Default file name prefix, replaced by the provider's subscriber id when a provider is set.
     */
    public String logPrefix = "Mobile_Security";
    public int maxFiles = 5;
    public StringBuffer logBuffer = new StringBuffer();
    public Context context;
    public static boolean enabled = true;

    /**
     * Any failure during setup, including a null cx, is printed and swallowed, and the defaults
     * stay in place.
     */
    public LogManager(Context cx) {
        try {
            Log.debug(TAG, "init");
            context = cx.getApplicationContext();

            if(LogCollectionController.getProvider()!=null) {
                logPrefix = LogCollectionController.getProvider().getSubscriberId(cx);
            }
            Log.debug(TAG, "get log store path:"+ getRootPath());
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Needs a provider to be set; with none, this throws a NullPointerException.
     */
    public static String getLogRoot(Context applicationContext) {
        return LogCollectionController.getProvider().getVersion(applicationContext);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Creates the chosen directory if it is missing and returns its absolute path ending in '/'.
     * isTemp picks files/log/collect under the log root, otherwise files/crash.
     */
    public static String getLogDir(Context applicationContext, boolean isTemp) {
        File file = null;
        if (isTemp) {
            file = new File(getLogRoot(applicationContext), "/files/log/collect/");
        } else {
            file = new File(getLogRoot(applicationContext), "/files/crash/");
        }

        if (!file.exists()) {
            file.mkdirs();
        }
        
        String path = file.getAbsolutePath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    /**
     * Builds a new formatter on each call; the local time comes out in yyyyMMdd_HHmmss form, which
     * sorts correctly as text.
     */
    public static String timestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        return sdf.format(new Date());
    }

    public static void setEnabled(boolean enabled) {
        LogManager.enabled = enabled;
    }

    /**
     * Deletes the oldest files beyond the limit in the backup directory, counting .zip and .bak
     * separately. Example: 7 zip files with maxFiles 5 are sorted oldest first and the first 2 are
     * deleted. The limit is stored even when nothing is deleted.
     */
    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;

        File backupDir = new File(getBackupDir());
        String [] suffixes = {".zip",".bak"};
        for(String suffix:suffixes) {
            File[] listFiles = backupDir.listFiles(new SuffixFilter(suffix));
            if(listFiles!=null && listFiles.length>this.maxFiles) {
                Arrays.sort(listFiles, new FileAgeComparator());
                for(int i=0;i<listFiles.length - this.maxFiles;i++) {
                    Log.debug(TAG, "Delete File:"+listFiles[i].getName());
                    listFiles[i].delete();
                }
            }
        }
    }

    /**
     * Orders files oldest first by modification time. It returns only the sign, because the long
     * difference could overflow an int.
     */
    public static class FileAgeComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            long val = lhs.lastModified() - rhs.lastModified();
            if(val > 0) {
                return 1;
            } else if(val == 0) {
                return 0;
            }

            return -1;
        }

        @Override
        public boolean equals(Object obj) {
            return true;
        }
    }

    /**
     * Returns true when the zip directory holds at least one .zip file; a missing directory or any
     * exception gives false.
     */
    public boolean hasZipFiles() {
        boolean ret = false;
        try {
            File zipDir = new File(getRootPath(), "/files/zip/");
            if (zipDir.exists()) {
                File[] zipFiles = zipDir.listFiles(new SuffixFilter(".zip"));
					if(zipFiles!=null && zipFiles.length>0) {
						ret = true;
                    }
            }
        } catch(Exception ee) {
            ee.printStackTrace();
        }
		
        return ret;
    }
	
    /**
     * Creates the zip and bak directories that compress2 and archiveSimlockLog write into.
     */
    public final void ensureDirs() {
        File zipDir = new File(getRootPath(), "/files/zip/");
        if (!zipDir.exists()) {
            zipDir.mkdirs();
        }
        File bakDir = new File(getRootPath(), "/files/bak/");
        if (!bakDir.exists()) {
            bakDir.mkdirs();
        }
    }

    /**
     * logType 100 puts '_general_' in the file name, 102 puts '_crash_', and any other value puts
     * '_simlock_'. The collect directory is deleted only when zipping succeeds. The File is
     * returned whether or not it was written.
     */
    public File compress2(int logType) {
        Log.debug(TAG, "compress(), log type:" + logType);
        ensureDirs();

        String module = "_general_";
        if (logType == 100) {
            module = "_general_";
        } else if (logType == 102) {
            module = "_crash_";
        } else {
            module = "_simlock_";
        }

        // Moves older zips into the collect directory so they are packed into the new archive.
        moveCacheFiles();
		
        File zipFile = new File(getRootPath() + "/files/zip/" + logPrefix + module + timestamp() + ".zip");
        if (ZipUtil.zipDirectories(getCollectDir(), getRootPath() + "/files/signout/", getRootPath() + "/files/purchase/", zipFile.getAbsolutePath())) {
            Log.debug(TAG, "Succeeded to zip, delete " + getCollectDir());
            FileUtil.deleteRecursively(getCollectDir());
        }
        return zipFile;
    }

    /**
     * Zips only the collect directory, leaves it in place, and returns the File whatever the zip
     * result.
     */
    public File archiveSimlockLog() {
        ensureDirs();

        File zipFile = new File(getRootPath() + "/files/zip/" + logPrefix + "_simlock_" + timestamp() + ".zip");
        ZipUtil.zipDirectory(getCollectDir(), zipFile.getAbsolutePath());
        return zipFile;
    }

    public final String getRootPath() {
        return getLogRoot(context);
    }

    public String getBackupDir() {
        File dir = new File(getRootPath(), "/files/bak/");
        if(!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Case-insensitive suffix match, so '.zip' also accepts 'A.ZIP'.
     */
    public static class SuffixFilter implements FilenameFilter {
        public String suffix;

        public SuffixFilter(String s) {
            suffix = s.toLowerCase();
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(suffix);
        }
    }

    /**
     * When logging is enabled this is files/log/collect, otherwise files/crash.
     */
    public String getCollectDir() {
        return getLogDir(context, enabled);
    }

    /**
     * May return null when the directory cannot be listed.
     */
    public File[] listZipFiles(boolean isBackup) {
        File[] listFiles = new File(isBackup ? getBackupDir() : getZipDir()).listFiles(new SuffixFilter(".zip"));
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                Log.debug(TAG, "Zip file list:" + listFiles[i].getPath());
            }
        }
        return listFiles;
    }

    public String getZipDir() {
        File file = new File(getRootPath(), "/files/zip/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Zip files are renamed into the collect directory, and .bak files in the zip directory are
     * deleted.
     */
    public final void moveCacheFiles() {
        File zipDir = new File(getZipDir());
        File[] files = zipDir.listFiles(new SuffixFilter(".zip"));
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
            	Log.debug(TAG, "found old cache file: " + files[i].getAbsolutePath());
            	File dest = new File(getCollectDir(), files[i].getName());
            	files[i].renameTo(dest);
            }
        }
        files = zipDir.listFiles(new SuffixFilter(".bak"));
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
            	Log.debug(TAG, "delete unused file:" + files[i].getAbsolutePath());
            	files[i].delete();
            }
        }
    }

}
