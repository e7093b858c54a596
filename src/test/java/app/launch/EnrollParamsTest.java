package app.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.about.AppInfo;
import app.core.AppPrefs;
import app.zenderen.GlobalState;

/**
 * Enroll parameters from a deep link (or a QR code holding one) and from the install referrer are
 * stored under their normalized names; a https://wfbs link picks the DALVAVAN product.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollParamsTest {
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        GlobalState.setContext(app);
        PreferenceStore.clearAll();
    }

    @After
    public void tearDown() {
        PreferenceStore.clearAll();
    }

    @Test
    public void deepLinkStoresItsParameters() {
        DeepLinkHandler.handleDeepLink("tmxdr://enroll?mdm_init_token=abc&xdr_reg_server=http%3A%2F%2F127.0.0.1%3A1");
        assertEquals("abc", AppPrefs.getMdmInitToken());
        assertEquals("http://127.0.0.1:1", AppPrefs.getXdrRegServer());
        assertEquals(FirebaseTracker.EnrollMethod.DeepLink.name(), PreferenceStore.getXdrEnrollMethod());

        DeepLinkHandler.handleDeepLink("https://wfbs.example/enroll?auth_code=c1");
        assertEquals(Const.ProductCode.DALVAVAN, PreferenceStore.getProductCode());
    }

    @Test
    public void referrerStoresItsParameters() {
        ReferrerReceiver.processReferrer("mdm_init_token%3Dxyz%26region%3DEU");
        assertEquals("xyz", AppPrefs.getMdmInitToken());
        assertEquals("EU", AppPrefs.getRegion());
        assertTrue(PreferenceStore.isXdrReferrerChecked());
    }
}
