package com.pelsavio.entsecurity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.pelsavio.pacproxy.TrendProxyManagerImpl;
import com.pelsavio.pacproxy.services.TrendProxyService;

import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Waiting on the app's background work, and the services it starts or binds, as Robolectric records them. */
public final class Services {
    private Services() {
    }

    /** Idles the main looper until done holds, at most 20 s. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Reads off the main thread (Room refuses it) until landed holds for the value, up to 10 s; gives the last value read. */
    public static <T> T readOffMain(Callable<T> read, Predicate<T> landed) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> {
            T value = read.call();
            for (int i = 0; i < 100 && !landed.test(value); i++) {
                Thread.sleep(100);
                value = read.call();
            }
            return value;
        }).get();
    }

    /**
     * Waits for the app start's scan set-up (ScanInitializer, in the background) to end, and its scan
     * bus subscribers to be listening: so that it neither replaces a test's own callback nor stops
     * the test's engine later, and the bus's events reach someone.
     */
    public static void awaitScanStart() throws InterruptedException {
        await("the app start's scan set-up", () -> ShadowLog.getLogsForTag("TMMS-ScanInitializer").stream()
                .anyMatch(log -> log.msg.equals("engine started")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the loads of the web guard's stored lists (app.data.RepackHelper, on threads of their own
     * from the app's start and each WtpSdk.init) to end: a load that read the store before a test's new
     * entry landed would put the lists back without it.
     */
    public static void awaitListLoads() throws InterruptedException {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.stream(thread.getValue()).anyMatch(f -> f.getClassName().equals("app.data.RepackHelper"))) {
                thread.getKey().join(20_000);
            }
        }
    }

    /** Drops a binding to the local proxy service that an earlier test left on the process-wide proxy manager. */
    public static void dropProxyBinding(Application app) {
        try {
            TrendProxyManagerImpl.INSTANCE.onServiceDisconnected(new ComponentName(app, TrendProxyService.class));
        } catch (NullPointerException neverStarted) {
        }
    }

    /** The next start of the service with the action (null: any start with extras; a bind is recorded as a bare start). */
    public static Intent nextStarted(Application app, Class<?> service, String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        await("start of " + service.getSimpleName(), () -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())
                    && (action == null ? i.getExtras() != null : action.equals(i.getAction()))) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What bindService gives for the service (per intent, so the bindings do not replace each other). */
    public static void serve(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }
}
