package com.pelsavio.entsecurity.saas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences;
import com.pelsavio.unified.helpers.MdmHelper;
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

/** ZTSA mode: an explicit mode stands; Auto resolves once, from the build flavor or the MDM mode, and is stored. */
@RunWith(RobolectricTestRunner.class)
public class ZtsaModeTest {
    private final SaaSConst.ZTSA_MODE storedMode = ZtsaPreferences.getZtsaMode();
    private final String flavor = AppPrefs.getBuildFlavor();
    private final int mdmMode = PreferenceStore.getMdmMode();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppInfo.appContext = app;
        SaaSConst.savedMode = SaaSConst.ZTSA_MODE.Auto;
        SaaSConst.INSTANCE.setCurrentMode(SaaSConst.ZTSA_MODE.Auto);
        AppPrefs.setBuildFlavor("pro");
        PreferenceStore.setMdmMode(MdmHelper.Mode.None.ordinal());
    }

    @After
    public void tearDown() {
        // later tests in this JVM find the mode as it was stored, and read it anew
        ZtsaPreferences.setZtsaMode(storedMode);
        AppPrefs.setBuildFlavor(flavor);
        PreferenceStore.setMdmMode(mdmMode);
        ZtsaPreferences.setSwgAvailable(false);
        ZtsaPreferences.setZtnaAvailable(false);
        SaaSConst.savedMode = SaaSConst.ZTSA_MODE.Auto;
        SaaSConst.INSTANCE.setCurrentMode(SaaSConst.ZTSA_MODE.Auto);
    }

    @Test
    public void explicitModeStands() {
        ZtsaPreferences.setZtsaMode(SaaSConst.ZTSA_MODE.EnabledWithoutEnrolledUser);
        assertTrue(SaaSConst.isZtsaMode());
        assertEquals(SaaSConst.ZTSA_MODE.EnabledWithoutEnrolledUser, ZtsaPreferences.getZtsaMode());
    }

    @Test
    public void autoWithoutManagerResolvesToDisabledAndIsStored() {
        ZtsaPreferences.setZtsaMode(SaaSConst.ZTSA_MODE.Auto);
        assertFalse(SaaSConst.isZtsaMode());
        assertEquals(SaaSConst.ZTSA_MODE.Disabled, ZtsaPreferences.getZtsaMode());
    }

    @Test
    public void autoUnderProfileOwnerResolvesToEnabled() {
        ZtsaPreferences.setZtsaMode(SaaSConst.ZTSA_MODE.Auto);
        PreferenceStore.setMdmMode(MdmHelper.Mode.ProfileOwner.ordinal());
        assertTrue(SaaSConst.isZtsaMode());
        assertEquals(SaaSConst.ZTSA_MODE.Enabled, ZtsaPreferences.getZtsaMode());
    }

    @Test
    public void autoInZtsaFlavorTurnsSecureAccessOn() {
        ZtsaPreferences.setZtsaMode(SaaSConst.ZTSA_MODE.Auto);
        AppPrefs.setBuildFlavor("ztsa");
        SaaSConst.isZtsaMode();
        assertEquals(SaaSConst.ZTSA_MODE.Enabled, ZtsaPreferences.getZtsaMode());
        assertTrue(SaaSConst.isZtsaMode());
        assertTrue(ZtsaPreferences.isSwgAvailable());
        assertTrue(ZtsaPreferences.isZtnaAvailable());
    }
}
