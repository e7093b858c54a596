/*
 * A FileObserver on one directory that reacts to close-after-write, move, create and delete events
 * under it. Directory creations, deletions and renames go to the owning FileSystemObserver, which
 * adds, removes or re-keys observers. Every event is reported to the static
 * SdCardObserver.listener, which also gets file moves and scan requests. For each written file
 * whose path the listener watches, a ScanTask thread waits until no further write to that path has
 * come for waitMillis and then requests one scan, so a burst of writes leads to a single scan.
 * MOVED_FROM and MOVED_TO are paired through the path stored in the shared FileSystemObserver.
 */
package monitor2;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;

public class DirectoryObserver extends FileObserver
{
    /**
     * Maps event codes to the names used in logs and passed to onFileEvent. A code with no entry
     * yields null from get.
     */
    public static final SparseArray<String> EVENT_NAMES = new SparseArray<>();

    static
    {
        EVENT_NAMES.put(ACCESS, "ACCESS");
        EVENT_NAMES.put(MODIFY, "MODIFY");
        EVENT_NAMES.put(ATTRIB, "ATTRIB");
        EVENT_NAMES.put(CLOSE_WRITE, "CLOSE_WRITE");
        EVENT_NAMES.put(CLOSE_NOWRITE, "CLOSE_NOWRITE");
        EVENT_NAMES.put(OPEN, "OPEN");
        EVENT_NAMES.put(MOVED_FROM, "MOVED_FROM");
        EVENT_NAMES.put(MOVED_TO, "MOVED_TO");
        EVENT_NAMES.put(CREATE, "CREATE");
        EVENT_NAMES.put(DELETE, "DELETE");
        EVENT_NAMES.put(DELETE_SELF, "DELETE_SELF");
        EVENT_NAMES.put(MOVE_SELF, "MOVE_SELF");
        EVENT_NAMES.put(32768, "REMOVED");
    }

    private static final String TAG = "DirectoryObserver";
    /**
     * Quiet period for ScanTask.waitOnce. A write must be followed by this many milliseconds
     * without another wakeUp before the scan starts.
     */
    public final long waitMillis = 500;
    /**
     * The directory that relative event paths are resolved against. setRoot replaces it when the
     * directory is renamed.
     */
    public File root = null;
    public FileSystemObserver listener = null;
    /**
     * Pending scan tasks keyed by absolute file path. The map is created lazily on the first
     * watched write and set back to null by stopWatching, so the accessors treat null as empty.
     * All access happens under this object's monitor.
     */
    public HashMap<String, ScanTask> scanTasks = null;

    public DirectoryObserver(String path, FileSystemObserver fileSystemListener) {
        // Only these five event kinds are requested from the superclass.
        super(path, CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE);
        root = new File(path);
        listener = fileSystemListener;
    }

    /**
     * putTask, getTask and removeTask do nothing, or return null, while scanTasks is null. That is
     * the state before the first watched write and after stopWatching.
     */
    public final synchronized void putTask(String realPath, ScanTask task) {
        if (scanTasks != null) {
            scanTasks.put(realPath, task);
        }
    }

    public final synchronized ScanTask getTask(String realPath) {
        return scanTasks == null ? null : scanTasks.get(realPath);
    }

    public final synchronized void removeTask(String realPath) {
        if (scanTasks != null) {
            scanTasks.remove(realPath);
        }
    }

    // inotify IN_ISDIR flag
    public final boolean isDirEvent(int event) {
        // Tests a flag bit on the raw event, so it must be given event rather than the masked
        // eventCode, which has this bit cleared.
        return (event & 0x40000000) > 0;
    }

    /**
     * Does not restart watching. It only changes how later event paths are resolved.
     */
    public void setRoot(String path) {
        root = new File(path);
    }

    @Override
    public void onEvent(int event, String path) {
        try {
            // Masking with ALL_EVENTS strips flag bits. For example, a directory create 0x40000100
            // becomes CREATE 0x100 for the switch and the name lookup.
            int eventCode = event & FileObserver.ALL_EVENTS;
            File realFile = null;
            // A null path means the event concerns the watched directory itself, so root is used
            // as the file.
            if (path != null) {
                realFile = new File(root, path);
            } else {
                realFile = root;
            }
            String realPath = realFile.getAbsolutePath();

            if (isDirEvent(event)) {
                com.pelsavio.android.base.util.Log.verbose(TAG, "event: " + Integer.toHexString(event) + ", " +
                        EVENT_NAMES.get(eventCode) + ", isDir: " + isDirEvent(event) + ", path: " + realPath);
            } else {
                com.pelsavio.android.base.util.Log.verbose(TAG, "event: " + Integer.toHexString(event) + ", " +
                        EVENT_NAMES.get(eventCode) + ", isDir: " + isDirEvent(event) + ", path: " + realPath);
            }

            // Every event, of whatever kind, is reported to the listener before the switch handles
            // it.
            if (SdCardObserver.listener != null) {
                SdCardObserver.listener.onFileEvent(eventCode, EVENT_NAMES.get(eventCode), realPath);
            }

            switch (eventCode) {
                case FileObserver.CLOSE_WRITE:
                    // Write completions are debounced. The first watched write to a path starts a
                    // ScanTask thread, and later writes to that path before it fires call wakeUp
                    // to restart its wait.
                    if (!TextUtils.isEmpty(realPath)
                            && SdCardObserver.listener != null && SdCardObserver.listener.isWatched(realPath)) {
                        // The map is created under the same monitor that the synchronized
                        // accessors use.
                        synchronized (this) {
                            if (scanTasks == null) {
                                scanTasks = new HashMap<>();
                            }
                        }
                        ScanTask task = getTask(realPath);
                        if (task == null) {
                            task = new ScanTask(realPath);
                            putTask(realPath, task);
                            new Thread(task).start();
                        } else {
                            task.wakeUp();
                        }
                    }
                    break;

                case FileObserver.MOVED_FROM:
                    // Stores the source path in the shared FileSystemObserver for the MOVED_TO
                    // that follows. One field serves all directories, so the pair is matched by
                    // order of arrival.
                    listener.setMovedFromPath(realPath);
                    break;

                case FileObserver.MOVED_TO:
                    // If the source lay outside every watched directory, getMovedFromPath is null.
                    // renameObservers then does nothing, and onMoved receives null as the old
                    // path.
                    if (isDirEvent(event)) {
                        listener.renameObservers(listener.getMovedFromPath(), realPath);
                    } else {
                        if (SdCardObserver.listener != null) {
                            SdCardObserver.listener.onMoved(listener.getMovedFromPath(), realPath);
                            if (SdCardObserver.listener.isWatched(realPath)) {
                                SdCardObserver.listener.onScanRequested(realPath);
                            }
                        }
                    }
                    // Cleared so that a later MOVED_TO without a matching MOVED_FROM does not
                    // reuse this source path.
                    listener.setMovedFromPath(null);
                    break;

                case FileObserver.CREATE:
                    // A new subdirectory gets its own observer, because an inotify-based
                    // FileObserver watches only a single directory level.
                    if (isDirEvent(event)) {
                        listener.addObserver(realPath);
                    }
                    break;

                case FileObserver.DELETE:
                case FileObserver.DELETE_SELF:
                    // Only directory deletions are acted on. The observer keyed by that absolute
                    // path is stopped and dropped.
                    if (isDirEvent(event)) {
                        listener.removeObserver(realPath);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopWatching() {
        super.stopWatching();
        synchronized (this) {
            if (scanTasks != null) {
                for (ScanTask task : scanTasks.values()) {
                    task.forceStop();
                }
                scanTasks.clear();
                scanTasks = null;
            }
        }
    }

    /**
     * Debounce worker for one file path that runs on its own thread. It waits in waitMillis slices
     * while wakeUp keeps cutting the wait short. After one full quiet slice it removes itself from
     * scanTasks and requests a scan, unless forceStop has cleared runFlag.
     */
    public class ScanTask implements Runnable
    {
        public String path;
        /**
         * One-element array that serves both as the keep-running flag and as the lock for wait and
         * notifyAll.
         */
        public final boolean[] runFlag = new boolean[] { true };

        public ScanTask(String realPath) {
            path = realPath;
        }

        public void forceStop() {
            com.pelsavio.android.base.util.Log.info(TAG, "forceStop: " + path);
            // The flag is cleared before notifying. The woken waitOnce then returns true, but the
            // loop condition fails, and run returns after removeTask without scanning.
            runFlag[0] = false;
            synchronized (runFlag) {
                runFlag.notifyAll();
            }
        }

        public final boolean waitOnce() {
            long startMillis = System.currentTimeMillis();
            synchronized (runFlag) {
                try {
                    com.pelsavio.android.base.util.Log.info(TAG, "start waiting: " + path);
                    runFlag.wait(waitMillis);
                    com.pelsavio.android.base.util.Log.info(TAG, "stop waiting: " + path);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // True means the wait ended early because a wakeUp or forceStop arrived within
            // waitMillis; false means the full period passed. For example, a wait woken after 120
            // ms gives 120 < 500, which is true, so run waits again.
            return (System.currentTimeMillis() - startMillis) < waitMillis;
        }

        public void wakeUp() {
            com.pelsavio.android.base.util.Log.info(TAG, "wakeup: " + path);
            synchronized (runFlag) {
                runFlag.notifyAll();
            }
        }

        @Override
        public void run() {
            while (runFlag[0]) {
                if (!waitOnce()) {
                    break;
                }
            }

            // The task is unregistered before the scan, so a write that arrives after this point
            // starts a new ScanTask instead of waking this one.
            removeTask(path);
            if (!runFlag[0]) {
                return;
            }
            com.pelsavio.android.base.util.Log.error(TAG, "start RT scan now, path: " + path);
            if (SdCardObserver.listener != null) {
                SdCardObserver.listener.onScanRequested(path);
            }
        }
    }
}
