/*
 * Keeps a clock based on NTP. Once a server answers, bootOffset holds the wall-clock time of
 * device boot, and now() adds SystemClock.elapsedRealtime to it, so later changes to the system
 * clock have no effect. requestSync lets only one background sync run at a time, and
 * syncFromServers clears isSyncing when it finishes.
 */
package com.pelsavio.unified.helpers;

import android.os.SystemClock;

import com.pelsavio.android.base.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import app.support.BackgroundExecutor;

public class TimeUtils {
    public static AtomicLong bootOffset = new AtomicLong(0L);
    public static AtomicBoolean isSyncing = new AtomicBoolean(false);

    /**
     * Milliseconds since the Unix Epoch: the NTP-derived boot time plus
     * elapsedRealtime once synced, otherwise System.currentTimeMillis().
     */
    public static long now() {
        return bootOffset.get() > 0 ? bootOffset.get() + SystemClock.elapsedRealtime() : System.currentTimeMillis();
    }

    public static boolean isSynced() {
        return bootOffset.get() > 0;
    }

    public static void syncFromServers() {
        String[] servers = {
                "time.windows.com",
                "time.google.com",
                "ntp.api.bz",
                "ntp.ntsc.ac.cn",
                "time.nist.gov",
        };
        // The "ntp.servers" setting (comma-separated) replaces the list above; the tests and the
        // start point it at this machine.
        servers = configuredServers(servers);
        // Servers are tried in order and the first positive answer wins; if none answers,
        // bootOffset keeps its previous value.
        for (String server : servers) {
            long ntpTime = StringHelper.getNtpTime(server);
            if (ntpTime > 0) {
                // Example: an ntpTime of 1000000 with elapsedRealtime 400000 stores 600000; when
                // elapsedRealtime reaches 410000, now() returns 1010000.
                bootOffset.set(ntpTime - SystemClock.elapsedRealtime());
                Log.debug("TrustTime", "Time from " + server
                        + ", UTC milliseconds from the epoch: " + ntpTime
                        + ", SysBootTime: " + bootOffset);
                break;
            }
        }
        isSyncing.set(false);
    }

    public static String[] configuredServers(String[] defaults) {
        String setting = System.getProperty("ntp.servers", "").trim();
        // Splits on commas with any surrounding whitespace, so "a, b" gives a and b.
        return setting.isEmpty() ? defaults : setting.split("\\s*,\\s*");
    }

    public static void requestSync() {
        // compareAndSet lets only the first caller queue a sync; the flag stays set until
        // syncFromServers finishes.
        if (isSyncing.compareAndSet(false, true)) {
            BackgroundExecutor.getInstance().getExecutor().execute(() -> {
                syncFromServers();
            });
        }
    }
}
