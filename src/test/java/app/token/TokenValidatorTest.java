package app.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.pelsavio.entsecurity.saas.SaaSConst;
import com.pelsavio.unified.helpers.MdmHelper;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import app.about.AppInfo;
import app.core.AppPrefs;
import app.zenderen.GlobalState;
import saasstub.StandInSaasServer;

/**
 * Managed mode: only a device or profile owner makes the device managed. Validation registers the
 * MDM init token with the portal; the stand-in refuses it, so no token is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenValidatorTest {
    private static final String MDM = "com.example.mdm";
    private Application app;
    private StandInSaasServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        PreferenceStore.clearAll();
        PackageInfo info = new PackageInfo();
        info.packageName = MDM;
        shadowOf(app.getPackageManager()).installPackage(info);
        server = new StandInSaasServer();
        SaaSConst.setBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.close();
        PreferenceStore.clearAll();
    }

    @Test
    public void onlyAnOwnerMakesTheDeviceManaged() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(MDM, MDM + ".Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        TokenValidator.init(app);
        assertFalse(TokenValidator.isManagedMode(TokenValidator.getMdmMode(app)));

        shadowOf(dpm).setProfileOwner(admin);
        TokenValidator.init(app);
        assertEquals(MdmHelper.Mode.ProfileOwner, TokenValidator.getMdmMode(app));
        assertTrue(TokenValidator.isManagedMode(TokenValidator.getMdmMode(app)));
        assertEquals(MDM, PreferenceStore.getMdmProvider());
    }

    @Test
    public void validationSendsTheInitTokenAndARefusalStoresNoToken() throws Exception {
        TokenValidator.startValidation(app);
        assertNull("nothing to validate without an init token", server.requests.poll(300, TimeUnit.MILLISECONDS));

        AppPrefs.setMdmInitToken("init-1");
        TokenValidator.startValidation(app);
        StandInSaasServer.Request request = server.requests.poll(20, TimeUnit.SECONDS);
        assertEquals(AppPrefs.getMdmRegisterPath(), request.path);
        assertTrue(request.body.contains("init-1"));

        long end = System.currentTimeMillis() + 20_000;
        while (TokenValidator.isValidating() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(TokenValidator.isValidating());
        assertNull(AppPrefs.getToken());
    }
}
