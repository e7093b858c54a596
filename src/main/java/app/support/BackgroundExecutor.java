/*
 * Routes runnables to three lazily created executors: a single-thread executor for disk work, a
 * pool of eight threads for network and general background work, and a wrapper that posts to the
 * Android main looper. The static helpers go through getInstance, so the first call creates the
 * shared instance. The alias methods only forward to the pool, to the main thread, or to the
 * delayed main-thread post.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
  public static final Object lock = new Object();
  public static BackgroundExecutor instance;

  public final Executor diskIO;
  public final MainThreadExecutor mainThread;
  public final Executor networkIO;

  public BackgroundExecutor(Executor diskIO, Executor networkIO, MainThreadExecutor mainThread) {
    this.diskIO = diskIO;
    this.networkIO = networkIO;
    this.mainThread = mainThread;
  }

  public static void executeOnBackground(Runnable runnable) {
    BackgroundExecutor.executeOnNetworkIO(runnable);
  }

  /**
   * Executes on background when called from the main thread, otherwise runs immediately.
   */
  public static void executeOrRunNow(Runnable runnable) {
    // Only the main thread is offloaded; a caller already off it runs the runnable synchronously
    // on its own thread before this returns.
    if (isMainThread()) {
      executeOnBackground(runnable);
    } else {
      runnable.run();
    }
  }

  public static void executeOnDiskIO(@NonNull Runnable runnable) {
    // The single thread runs disk tasks one at a time in submission order.
    BackgroundExecutor.getInstance().getDiskIO().execute(runnable);
  }

  public static void executeOnMainThread(@NonNull Runnable runnable) {
    BackgroundExecutor.getInstance().getMainThread().execute(runnable);
  }

  public static void executeOnNetworkIO(@NonNull Runnable runnable) {
    BackgroundExecutor.getInstance().getNetworkIO().execute(runnable);
  }

  public static BackgroundExecutor getInstance() {
    // Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
    // the second test inside the lock stops two racing first callers from both building an
    // instance.
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new BackgroundExecutor(
            Executors.newSingleThreadExecutor(),
            Executors.newFixedThreadPool(8),
            new MainThreadExecutor()
          );
        }
      }
    }
    return instance;
  }

  /**
   * Checks whether current thread is main thread.
   */
  public static boolean isMainThread() {
    // Looper.myLooper() is null on a thread without a looper, so such threads compare unequal to
    // the main looper and count as background threads.
    return Looper.getMainLooper() == Looper.myLooper();
  }

  public Executor getDiskIO() {
    return diskIO;
  }

  public MainThreadExecutor getMainThread() {
    return mainThread;
  }

  public Executor getNetworkIO() {
    return networkIO;
  }

  public static void executeOnMainThreadDelayed(long delay, @NonNull Runnable runnable) {
    BackgroundExecutor.getInstance().getMainThread().executeDelayed(delay, runnable);
  }

  public static void execute(Runnable runnable) {
    executeOnBackground(runnable);
  }

  public static void submit(Runnable runnable) {
    executeOnBackground(runnable);
  }

  public static void runInBackground(Runnable runnable) {
    executeOnBackground(runnable);
  }

  public static void post(@NonNull Runnable runnable) {
    executeOnMainThread(runnable);
  }

  public static void runOnMainThread(@NonNull Runnable runnable) {
    executeOnMainThread(runnable);
  }

  public static void runOnUiThread(@NonNull Runnable runnable) {
    executeOnMainThread(runnable);
  }

  public static void runDelayed(long delay, @NonNull Runnable runnable) {
    executeOnMainThreadDelayed(delay, runnable);
  }

  public static void postDelayed(long delay, @NonNull Runnable runnable) {
    executeOnMainThreadDelayed(delay, runnable);
  }

  public static void executeDelayed(long delay, @NonNull Runnable runnable) {
    executeOnMainThreadDelayed(delay, runnable);
  }

  /**
   * The shared pool for general background work, the same one executeOnBackground uses.
   */
  public Executor getExecutor() {
    return networkIO;
  }

  /**
   * Posts each command to a Handler bound to the main looper, so commands run later on the UI
   * thread in posting order rather than on the caller's stack.
   */
  public static class MainThreadExecutor implements Executor {
    public Handler handler;

    public MainThreadExecutor() {
      handler = new Handler(Looper.getMainLooper());
    }

    public void executeDelayed(long delay, @NonNull Runnable runnable) {
      // The delay is in milliseconds, counted from the time of posting.
      handler.postDelayed(runnable, delay);
    }

    @Override
    public void execute(@NonNull Runnable command) {
      handler.post(command);
    }
  }
}
