/*
 * Static entry point that runs one FileSystemObserver over the external storage directory and
 * holds the listener that DirectoryObservers report to. start stores the listener and builds the
 * observer on a background executor, and stop releases it there as well. initObserver and
 * releaseObserver take the mutex, so an initObserver call while an observer is active does
 * nothing.
 */
package monitor2;

import android.os.Environment;

import app.support.BackgroundExecutor;

public class SdCardObserver
{
    public static FileSystemObserver observer = null;
    private static final Object mutex = "SdCardObserver";
    public static SdCardListener listener = null;

    public interface SdCardListener {
        void onMoved(String oldPath, String newPath);
        void onFileEvent(int eventCode, String eventName, String path);
        boolean isWatched(String path);
        void onScanRequested(String path);
    }

    public static boolean isActive() {
        return (observer != null);
    }

    public static void initObserver() {
        // When storage is not mounted, nothing is watched and observer is set to null.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            observer = null;
            return;
        }
        synchronized (mutex) {
            if (observer == null) {
                observer = new FileSystemObserver(Environment.getExternalStorageDirectory().getPath());
                observer.startMonitor();
            }
        }
    }

    public static void releaseObserver() {
        synchronized (mutex) {
            if (observer != null) {
                observer.stopMonitor();
                observer = null;
            }
        }
    }

    public static void start(SdCardListener listener) {
        // The listener is stored at once on the calling thread, while the observer tree is built
        // later on the executor.
        SdCardObserver.listener = listener;
        BackgroundExecutor.getInstance().getExecutor().execute(() -> {
            SdCardObserver.initObserver();
        });
    }

    public static void stop() {
        // listener is not cleared here, so it stays set after stop.
        BackgroundExecutor.getInstance().getExecutor().execute(() -> {
            SdCardObserver.releaseObserver();
        });
    }
}
