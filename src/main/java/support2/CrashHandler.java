/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the handler
 * that was installed before, so a crash can still be passed on. getInstance creates the single
 * instance lazily, captures that earlier handler and then calls init, which replaces it; the
 * capture must come first or the handler would refer to itself. On a crash the trace is logged. A
 * RemoteServiceException of the matched kinds just kills the process. Anything else sets the
 * process's crashed flag in PreferenceStore, writes the trace to a per-process file, schedules log
 * collection on the disk-IO executor, waits, and then delegates or kills the process.
 * zipLogsInBackground reads that flag to start an upload.
 */
package support2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.PreferenceStore;

import app.about.DeviceUtils;
import app.zenderen.AndroidUtils;
import app.zenderen.PackageUtil;
import app.support.BackgroundExecutor;
import support.LogCollectionController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

  private static final String TAG = "CrashHandler";

  @SuppressLint("StaticFieldLeak")
  public static CrashHandler instance;

  /**
   * Stays null until init runs, and getInstance calls init whenever it creates the instance.
   */
  public Context context;

  /**
   * Set only when the instance is first created. It is null when no handler was installed
   * beforehand.
   */
  public static Thread.UncaughtExceptionHandler defaultHandler;

  /**
   * Being synchronized, concurrent first calls still create and install one instance. ctx matters
   * only on that first call, and later calls ignore it.
   */
  public static synchronized CrashHandler getInstance(Context ctx) {
    if (instance == null) {
      instance = new CrashHandler();
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      instance.init(ctx);
    }
    return instance;
  }

  public static void zipLogFiles(Context context) {
    LogCollectionController.startBackgroundUpload(context);
    Log.debug("finish save crash debug log file to zip");
  }

  private void collectCrashLog() {
    // Holds the same monitor that uncaughtException takes before delegating. If collection has
    // already entered this block when the wait ends, the hand-off waits for resetCollector to
    // return.
    synchronized (this) {
      LogCollectionController.resetCollector(context);
    }
    Log.info(TAG, "finish collect crash log");
  }

  public static void zipLogsInBackground(Context context) {
    // Acts only when the crash flag stored under this process name is set. The zip and upload then
    // run on a new plain thread, not on the shared executor.
    if (PreferenceStore.isCrashed(DeviceUtils.getProcessName(context))) {
      new Thread(() -> zipLogFiles(context)).start();
    }
  }


  public final void init(Context ctx) {
    Log.info(TAG, "init crash handler");
    // The application context is kept instead of the caller's, because the singleton lives in a
    // static field for the life of the process.
    this.context = ctx.getApplicationContext();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  // Matches system RemoteServiceException failures caused by notifications or broadcasts.
  public final boolean isRemoteServiceError(Throwable ex) {
    // TextUtils.isEmpty guards both strings before contains, so a RemoteServiceException with a
    // null message returns false and takes the normal crash path. For example, a toString naming
    // the class plus the message "can't deliver broadcast" returns true.
    return !TextUtils.isEmpty(ex.toString()) && ex.toString().contains("RemoteServiceException")
        && !TextUtils.isEmpty(ex.getMessage()) &&
        (ex.getMessage().contains("Couldn't expand RemoteViews") ||
            ex.getMessage().contains("can't deliver broadcast") ||
            ex.getMessage().contains("Bad notification posted from package"));
  }

  public final void writeStackTrace(String stackTrace) {
    if (stackTrace == null) return;

    String logPath = LogCollectionController.getCollectedLogs(context, false);
    File file = new File(logPath);
    // mkdirs returns false when it creates nothing, so a failed first attempt is tried once more.
    // A directory that still cannot be created shows up as the IOException caught below.
    if (!file.isDirectory() && !file.mkdirs()) {
      file.mkdirs();
    }
    String currentProcessName = PackageUtil.getCurrentProcessName(context);
    String processName;
    int pos;
    // pos > 0 needs at least one character before the colon. For "com.app:remote" the name
    // "remote" is used, while a name without a colon, or null, gives "main". logPath is joined
    // without a separator, so it must end with one, and each new crash in a process truncates that
    // process's earlier file.
    if (currentProcessName != null && (pos = currentProcessName.indexOf(":")) > 0) {
      processName = currentProcessName.substring(pos + 1);
    } else {
      processName = "main";
    }
    file = new File(logPath + "stack_trace_" + processName + ".txt");
    FileOutputStream fileOutputStream = null;
    try {
      try {
        fileOutputStream = new FileOutputStream(file);
        fileOutputStream.write(stackTrace.getBytes());
      } catch (IOException e) {
        e.printStackTrace();
        Log.warn(TAG, "write stack trace to file exception.");
      }
    } finally {
      // Runs whether or not the write succeeded, and the stream is still null if opening the file
      // failed.
      AndroidUtils.closeQuietly(fileOutputStream);
    }
  }

  @Override
  public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
    Log.error(TAG, "get uncaught Exception");
    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    // The full trace, causes included, is rendered once and reused for the log line and the file.
    e.printStackTrace(printWriter);
    Log.error(TAG, "error info:" + writer.toString());

    // These return before the flag is set or defaultHandler is called, so they are neither
    // recorded as crashes nor passed on.
    if (isRemoteServiceError(e)) {
      Log.debug(TAG, "kill process when got special RemoteServiceException");
      Process.killProcess(Process.myPid());
      return;
    }

    Log.error(TAG, "save uncaught Exception");
    PreferenceStore.setCrashed(DeviceUtils.getProcessName(context), true);
    writeStackTrace(writer.toString());
    BackgroundExecutor.executeOnDiskIO(this::collectCrashLog);
    // Give the background log collection a moment before handing over.
    AndroidUtils.sleep(1500);

    // With no earlier handler to pass the crash to, the process is killed instead of continuing
    // after the uncaught exception.
    synchronized (this) {
      if (defaultHandler != null) {
        Log.warn(TAG, "throw the exception to system default exception handler");
        defaultHandler.uncaughtException(t, e);
      } else {
        Log.warn(TAG, "kill process as default crash handler is null");
        Process.killProcess(Process.myPid());
      }
    }
  }

}
