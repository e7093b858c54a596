/*
 * Keeps one DirectoryObserver for the root directory and one for each subdirectory below it, keyed
 * by path in insertion order. startMonitor walks the tree to build the observers and then starts
 * them all. After that, the DirectoryObservers call back into addObserver, removeObserver and
 * renameObservers as directories appear, disappear or move, and they use movedFromPath to pair
 * MOVED_FROM with MOVED_TO. stopMonitor stops every observer and empties the map.
 */
package monitor2;

import android.os.FileObserver;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class FileSystemObserver
{
    /**
     * Source path of the last MOVED_FROM seen by any DirectoryObserver. It is shared by all of
     * them and reset to null after each MOVED_TO.
     */
    public String movedFromPath = null;
    public String rootPath = null;
    public LinkedHashMap<String, DirectoryObserver> observers = null;

    public FileSystemObserver(String path) {
        rootPath = path;
        observers = new LinkedHashMap<>();
    }

    /**
     * Unlike createRootObserver, this starts the new observer right away, because it is called
     * while monitoring is already running. Only the given directory is watched; no observers are
     * made for its subdirectories here.
     */
    public void addObserver(String path) {
        if (null == path || null == observers) {
            return;
        }
        com.pelsavio.android.base.util.Log.warn("FileSystemObserver", "addObserver, " + path);
        DirectoryObserver observer = new DirectoryObserver(path, this);
        observers.put(path, observer);
        observer.startWatching();
    }

    /**
     * Builds the observers without starting them; startMonitor starts them afterwards. The root is
     * keyed by rootPath exactly as passed in. Nothing happens if rootPath is not an existing
     * directory.
     */
    public final void createRootObserver() {
        if (null == rootPath) {
            return;
        }

        File rootFile = new File(rootPath);
        if (!rootFile.isDirectory()) {
            return;
        }

        observers.put(rootPath, new DirectoryObserver(rootPath, this));
        addSubdirObservers(rootFile);
    }

    public String getMovedFromPath() {
        return movedFromPath;
    }

    /**
     * Stops only the observer at exactly this path. Observers for its subdirectories stay in the
     * map.
     */
    public void removeObserver(String path) {
        if (null == path || null == observers) {
            return;
        }
        DirectoryObserver observer = observers.get(path);
        if (observer != null) {
            com.pelsavio.android.base.util.Log.warn("FileSystemObserver", "removeObserver, " + path);
            observer.stopWatching();
            observers.remove(path);
        }
    }

    public void setMovedFromPath(String path) {
        movedFromPath = path;
    }

    /**
     * Logs the build phase and the start phase separately, in milliseconds. If one startWatching
     * throws, the loop stops and the later observers in insertion order stay unstarted.
     */
    public void startMonitor() {
        com.pelsavio.android.base.util.Log.warn("FileSystemObserver", "Start monitor: " + rootPath);
        if (null == rootPath) {
            return;
        }

        long stime = new Date().getTime();
        createRootObserver();
        long etime = new Date().getTime();
        com.pelsavio.android.base.util.Log.warn("FileSystemObserver", "All observers created. Used time: " + (etime - stime));

        stime = new Date().getTime();
        try {
            for (FileObserver fo : observers.values()) {
                fo.startWatching();
            }
        } catch (Exception e) {
            com.pelsavio.android.base.util.Log.error("FileSystemObserver", "Failed to start observers: " + e.getMessage());
            e.printStackTrace();
        }
        etime = new Date().getTime();
        com.pelsavio.android.base.util.Log.warn("FileSystemObserver", "All observers started. Used time: " + (etime - stime));
    }

    /**
     * observers is cleared even if a stopWatching call throws part way. Each
     * DirectoryObserver.stopWatching also ends its pending scan tasks.
     */
    public void stopMonitor() {
        try {
            for (DirectoryObserver fo : observers.values()) {
                fo.stopWatching();
            }
        } catch (Exception e) {
            com.pelsavio.android.base.util.Log.error("FileSystemObserver", "Failed to stop observers: " + e.getMessage());
            e.printStackTrace();
        }
        com.pelsavio.android.base.util.Log.warn("FileSystemObserver", "All observer stopped.");
        observers.clear();
    }

    /**
     * Depth-first walk in which each directory is added before its children, so the LinkedHashMap
     * keeps parents ahead of their subdirectories. Entries whose names end in @ are skipped. A
     * null from listFiles ends that branch.
     */
    public final void addSubdirObservers(File path) {
        File[] files = path.listFiles();
        if (null == files || files.length == 0) {
            return;
        }

        for (File f : files) {
            if (f.getName().endsWith("@")) {
                com.pelsavio.android.base.util.Log.debug("FileSystemObserver", "Got a link, skip it.");
                continue;
            }
            if (f.isDirectory()) {
                String p = f.getAbsolutePath();
                observers.put(p, new DirectoryObserver(p, this));
                addSubdirObservers(f);
            }
        }
    }

    /**
     * For example, renaming /sd/a to /sd/b matches /sd/a and /sd/a/x but not /sd/ab, because the
     * prefix test appends the separator. Keys are collected first so the map is not changed while
     * it is being iterated.
     */
    public void renameObservers(String oldPath, String newPath) {
        if (null == oldPath || null == newPath || null == observers || !observers.containsKey(oldPath)) {
            return;
        }

        Set<String> keys = new HashSet<>();
        for (String key : observers.keySet()) {
            if (key.equals(oldPath) || key.startsWith(oldPath + File.separator)) {
                keys.add(key);
            }
        }

        for (String key : keys) {
            updateObserver(key, key.replace(oldPath, newPath));
        }
    }

    /**
     * The same DirectoryObserver object moves to the new key with only its root changed. It is
     * neither stopped nor restarted.
     */
    public final void updateObserver(String oldPath, String newPath) {
        if (oldPath == null || newPath == null || observers == null) {
            return;
        }

        DirectoryObserver observer = observers.get(oldPath);
        if (observer != null) {
            com.pelsavio.android.base.util.Log.warn("FileSystemObserver", "updateObserver, " + oldPath + " ---> " + newPath);
            observers.remove(oldPath);
            observer.setRoot(newPath);
            observers.put(newPath, observer);
        }
    }
}
