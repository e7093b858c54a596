package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.mars.marssdk.scan.ShadowScanEngine;
import com.pelsavio.tmmssuite.wtp.urlcheck.RatingServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import agent.core.AppSettings;
import app.config2.BaseConfig;
import app.evdevan.WtpPreferences;
import app.observer.MxdrServerConfig;
import app.token.ProtectionState;

/**
 * Telemetry reaches the scan engine's sendEvent (the engine forwards it to its server) while the
 * device is enrolled under a policy: web-protection verdicts from the observer the agent registers
 * when MainService starts it, and the app-permission checker's grants and removals.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private JSONObject policyBefore;
    private ShadowScanEngine engine;

    @Before
    public void setUp() throws Exception {
        Enrolled.enroll(true);
        policyBefore = ProtectionState.getInstance().getPolicies();
        ProtectionState.getInstance().applyPolicy(new JSONObject("{\"web_guard\":true}"));
        // the engine the app's start brings up
        ScanEngine scanEngine = null;
        for (long end = System.currentTimeMillis() + 20000; scanEngine == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            scanEngine = ScanManager.getScanner().getScanEngine();
        }
        assertNotNull(scanEngine);
        engine = Shadow.extract(scanEngine);
    }

    @After
    public void tearDown() {
        ProtectionState.getInstance().applyPolicy(policyBefore == null ? new JSONObject() : policyBefore);
        Enrolled.unenroll();
    }

    /** The events whose target has key = value, once at least count of them arrived (the reports run in the background). */
    private List<Bundle> await(String key, String value, int count) throws InterruptedException {
        List<Bundle> found = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; found.size() < count && System.currentTimeMillis() < end; Thread.sleep(50)) {
            found.clear();
            for (Bundle e : engine.sentEvents) {
                if (value.equals(e.getBundle("TARGET").getString(key))) {
                    found.add(e);
                }
            }
        }
        return found;
    }

    private static String type(Bundle event) {
        return event.getBundle("EVENT").getString("TYPE");
    }

    @Test
    public void aDangerousDomainOpenedInTheBrowserIsSentAsAccessAndDetection() throws Exception {
        RatingServerStandIn server = new RatingServerStandIn().start();
        // the agent's start, as MainService.initService runs it (the service itself also starts the
        // process-wide VPN observers, which would outlive this test)
        AppSettings.sUnifiedAgent.start();
        try {
            WtpPreferences.prefs.encode(MxdrServerConfig.KEY_SERVER, server.url());
            WtpPreferences.prefs.encode(MxdrServerConfig.KEY_SERVER_BROWSER, server.url());
            WtpPreferences.setWrsStatus(true);
            WtpPreferences.setWrsLevel(1);
            WtpPreferences.prefs.encode(WtpPreferences.KEY_PC_STATUS, false);
            server.rate("telemetry-phish.test", 0x4F, 10, 3, 0, 3600000);

            BaseConfig.getInstance().getDispatcher().checkAccessibilityUrl("com.android.chrome", "telemetry-phish.test/login");

            List<Bundle> events = await("URL", "telemetry-phish.test", 2);
            Set<String> types = new HashSet<>();
            for (Bundle e : events) {
                types.add(type(e));
                assertEquals("APP", e.getBundle("SOURCE").getString("TYPE"));
                assertEquals("com.android.chrome", e.getBundle("SOURCE").getString("PACKAGE_NAME"));
                assertEquals("10", e.getBundle("TARGET").getString("URL_SCORE"));
            }
            assertEquals(new HashSet<>(Arrays.asList("ACCESS_DOMAIN", "DETECT")), types);
        } finally {
            AppSettings.sUnifiedAgent.stop();
            server.stop();
        }
    }

    private void install(String pkg, boolean audioGranted) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = 10123;
        info.requestedPermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};
        info.requestedPermissionsFlags = new int[]{audioGranted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0,
                PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        // overlay and install-other-apps not allowed, as on a device where the user never allowed them
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, 10123, pkg, AppOpsManager.MODE_DEFAULT);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_REQUEST_INSTALL_PACKAGES, 10123, pkg, AppOpsManager.MODE_DEFAULT);
    }

    private static Set<String> behaviors(List<Bundle> events) {
        Set<String> seen = new HashSet<>();
        for (Bundle e : events) {
            seen.add(type(e) + " " + e.getBundle("TARGET").getString("behavior"));
        }
        return seen;
    }

    @Test
    public void anAppsGrantedAndRemovedDangerousPermissionsAreEachSentOnce() throws Exception {
        String pkg = "com.example.telemetry.recorder";
        install(pkg, true);
        AppSettings.sUnifiedAgent.onJobRun(0, 1);

        // A package without a launcher entry is also reported as having no icon.
        List<Bundle> first = await("PACKAGE_NAME", pkg, 3);
        assertEquals(new HashSet<>(Arrays.asList("601 GRANTED_RECORD_AUDIO", "601 GRANTED_CAMERA", "602 APP_NO_ICON")),
                behaviors(first));

        install(pkg, false);
        AppSettings.sUnifiedAgent.onJobRun(0, 1);

        List<Bundle> all = await("PACKAGE_NAME", pkg, 4);
        assertEquals("only the change is sent", Collections.singleton("601 REMOVED_RECORD_AUDIO"),
                behaviors(all.subList(3, all.size())));
        assertEquals(4, all.size());
    }
}
