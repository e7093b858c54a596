// Robolectric shadow for the native libmarssdk methods of ScanEngine: a SHA-256 match against the pattern files an update put into ScanCtx.patternFolder; sendEvent keeps the events it was given.
package com.pelsavio.mars.marssdk.scan;

import android.os.Bundle;
import com.pelsavio.mars.marssdk.update.UpdateResult;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Pattern file format (files named msdkaos* in the pattern folder, as PatternLoader looks for): a first line "version=&lt;pattern version&gt;",
 * then one line per threat: "&lt;sha-256 hex of the file&gt; &lt;Name:Major[:Minor]&gt;", or per app with privacy leaks:
 * "&lt;sha-256&gt; leak=&lt;hex leak bitmap&gt;", answered as a cloud result carrying the bitmap under key 8110.
 * An update fetches such a file from http://&lt;domain&gt;&lt;path&gt; (auDomain/auPath for AU).
 */
@Implements(ScanEngine.class)
public class ShadowScanEngine {
    static final String NO_PATTERN_VERSION = "1.100.00";
    private ScanCtx ctx;
    private OnScanEventsListener listener;
    private final Map<String, String> pattern = new HashMap<>();
    private String patternVersion = NO_PATTERN_VERSION;
    private String errorMsg = "";
    private volatile boolean started;
    /** The telemetry events sendEvent was given, in order (the engine forwards them to its telemetry server). */
    public final List<Bundle> sentEvents = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean startEngine(ScanCtx ctx, OnScanEventsListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        if (ctx == null || ctx.getPatternFolder() == null || ctx.getPatternFolder().isEmpty()) {
            errorMsg = "no pattern folder";
            return false;
        }
        File folder = new File(ctx.getPatternFolder());
        if (!folder.isDirectory() && !folder.mkdirs()) {
            errorMsg = "cannot create pattern folder " + folder;
            return false;
        }
        if (!loadPattern(folder)) {
            return false;
        }
        started = true;
        return true;
    }

    @Implementation
    protected boolean stopEngine() {
        started = false;
        return true;
    }

    @Implementation
    protected void cancelScanJobs() {}

    @Implementation
    protected void cancelUpdate() {}

    @Implementation
    protected int getEngineStatus() {
        return started ? 1 : 0;
    }

    @Implementation
    protected String getEngineVersion() {
        return "1.0.0";
    }

    @Implementation
    protected String getErrorMsg() {
        return errorMsg;
    }

    @Implementation
    protected String getPatternVersion() {
        return patternVersion;
    }

    @Implementation
    protected void sendEvent(Bundle event) {
        sentEvents.add(event);
    }

    @Implementation
    protected ScanResult scanFileBlocked(ScanEngine.ScanTaskInfo info, int requestMode, int timeout) {
        long t0 = System.nanoTime();
        ScanResult result = new ScanResult();
        set(result, "setPath", String.class, info.getPath());
        if (info.getPkgName() != null) set(result, "setPkgName", String.class, info.getPkgName());
        String hash;
        try {
            hash = sha256(new File(info.getPath()));
        } catch (IOException | RuntimeException e) {
            set(result, "setScanStatus", long.class, ScanResult.SCAN_EXCEPTION | ScanResult.LOCAL_EREADFILE);
            set(result, "seteMsg", String.class, String.valueOf(e.getMessage()));
            setElapse(result, t0);
            return result;
        }
        long status = ScanResult.LOCAL_SCANNED;
        String hit;
        synchronized (pattern) {
            hit = pattern.get(hash);
        }
        if (hit != null && hit.startsWith("leak=")) {
            status |= ScanResult.MARS_SCANNED;
            try {
                Method add = ScanResult.class.getDeclaredMethod("addResult", String.class, String.class);
                add.setAccessible(true);
                add.invoke(result, "8110", hit.substring("leak=".length()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else if (hit != null) set(result, "setLocalVirusName", String.class, hit);
        set(result, "setKey", String.class, hash);
        set(result, "setScanStatus", long.class, status);
        setElapse(result, t0);
        return result;
    }

    @Implementation
    protected UpdateResult updatePattern() {
        return update(ctx == null ? null : ctx.getDomain(), ctx == null ? null : ctx.getPath());
    }

    @Implementation
    protected UpdateResult updatePatternFromAU() {
        return update(ctx == null ? null : ctx.getAuDomein(), ctx == null ? null : ctx.getAuPath());
    }

    private UpdateResult update(String domain, String path) {
        UpdateResult r = new UpdateResult();
        if (!started) {
            r.setResultCode(UpdateResult.UPDATE_ENGINESTOPPED);
            return r;
        }
        if (domain == null || domain.isEmpty()) {
            r.setResultCode(UpdateResult.UPDATE_NETWORK_ERROR);
            r.setNetworkErrorMsg("no update server");
            return r;
        }
        String body;
        try {
            String base = domain.startsWith("http") ? domain : "http://" + domain;
            HttpURLConnection c = (HttpURLConnection) new URL(base + (path == null ? "" : path)).openConnection();
            c.setConnectTimeout(ctx.getTimeout());
            c.setReadTimeout(ctx.getTimeout());
            if (c.getResponseCode() != 200) {
                r.setResultCode(UpdateResult.UPDATE_NOPATTERNFOUND);
                return r;
            }
            try (InputStream in = c.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            r.setResultCode(UpdateResult.UPDATE_NETWORK_ERROR);
            r.setNetworkErrorMsg(e.toString());
            return r;
        }
        String version = versionOf(body);
        if (version == null) {
            r.setResultCode(UpdateResult.UPDATE_LOAD_PATTERN_ERROR);
            return r;
        }
        if (version.equals(patternVersion)) {
            r.setResultCode(UpdateResult.UPDATE_ALREADY_LATEST);
            return r;
        }
        File folder = new File(ctx.getPatternFolder());
        try {
            Files.write(new File(folder, "msdkaos-" + version + ".ptn").toPath(), body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            r.setResultCode(UpdateResult.UPDATE_NOMORE_SPACE);
            r.setNetworkErrorMsg(e.toString());
            return r;
        }
        loadPattern(folder);
        r.setResultCode(UpdateResult.UPDATE_SUCCESS);
        if (listener != null) listener.onPatternUpdated(patternVersion);
        return r;
    }

    /**
     * Loads every *.ptn file; the highest version among them becomes the pattern version. A file
     * without its version line is a damaged pattern: false, as the engine's start then fails.
     */
    private boolean loadPattern(File folder) {
        boolean intact = true;
        Map<String, String> loaded = new HashMap<>();
        String best = null;
        File[] files = folder.listFiles((d, n) -> n.contains("msdkaos"));
        if (files != null) {
            for (File f : files) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                    String first = br.readLine();
                    String v = first == null ? null : versionOf(first);
                    if (v == null) {
                        errorMsg = "damaged pattern " + f.getName();
                        intact = false;
                        continue;
                    }
                    if (best == null || compareVersions(v, best) > 0) best = v;
                    for (String line; (line = br.readLine()) != null; ) {
                        line = line.trim();
                        int sp = line.indexOf(' ');
                        if (sp > 0) loaded.put(line.substring(0, sp).toLowerCase(), line.substring(sp + 1).trim());
                    }
                } catch (IOException e) {
                    errorMsg = e.toString();
                }
            }
        }
        synchronized (pattern) {
            pattern.clear();
            pattern.putAll(loaded);
        }
        patternVersion = best == null ? NO_PATTERN_VERSION : best;
        return intact;
    }

    private static String versionOf(String text) {
        String first = text.split("\n", 2)[0].trim();
        return first.startsWith("version=") ? first.substring("version=".length()).trim() : null;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }

    private static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setElapse(ScanResult r, long t0) {
        try {
            Field f = ScanResult.class.getDeclaredField("elapse");
            f.setAccessible(true);
            f.set(r, (System.nanoTime() - t0) + "ns");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ScanResult's setters are private: the native side calls them by JNI, this shadow by reflection. */
    private static void set(ScanResult r, String name, Class<?> type, Object value) {
        try {
            Method m = ScanResult.class.getDeclaredMethod(name, type);
            m.setAccessible(true);
            m.invoke(r, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
