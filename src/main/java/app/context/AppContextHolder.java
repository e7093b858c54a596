/*
 * Holds the process-wide Application and, once that is set, sets up XLog to print every level both
 * to logcat and to date-named files in an app-private "logs" directory.
 */
package app.context;

import android.app.Application;
import android.content.Context;

import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.flattener.DefaultFlattener;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.LogConfiguration;

public final class AppContextHolder {
    /**
     * Must be assigned before initialize() runs or a PrefsStore is built, since both dereference
     * it.
     */
    public static Application application;

    public static void initialize() {
        // Integer.MIN_VALUE lets every log call through. The clean strategy gets 7*24*60*60*1000 =
        // 604,800,000 ms, so files last modified more than seven days ago are removed.
        // NeverBackupStrategy never starts a backup file.
        XLog.init(new LogConfiguration.Builder()
                        .logLevel(Integer.MIN_VALUE)
                        .tag("ZTSA")
                        .build(),
                new AndroidPrinter(true),
                new FilePrinter.Builder(application.getApplicationContext().getDir("logs", Context.MODE_PRIVATE).getAbsolutePath())
                        .fileNameGenerator(new DateFileNameGenerator())
                        .backupStrategy(new NeverBackupStrategy())
                        .cleanStrategy(new FileLastModifiedCleanStrategy(7 * 24 * 60 * 60 * 1000))
                        .flattener(new DefaultFlattener())
                        .build()
        );
    }

    public static Application getApplication() {
        return application;
    }
}
