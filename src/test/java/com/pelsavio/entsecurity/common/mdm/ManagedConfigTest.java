package com.pelsavio.entsecurity.common.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppPrefs;

/** The MDM's managed configuration becomes enroll parameters, stored as a deep link's are. */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        PreferenceStore.clearAll();
    }

    @After
    public void tearDown() {
        PreferenceStore.clearAll();
    }

    @Test
    public void restrictionsBecomeEnrollParameters() {
        ManagedConfig.load(app);
        assertNull("no managed config, nothing stored", AppPrefs.getMdmInitToken());

        Bundle config = new Bundle();
        config.putString("mdm_init_token", "init-9");
        config.putString("input_email", "user@example.com");
        config.putString("xdr_reg_server", "http://127.0.0.1:1");
        RestrictionsManager restrictions = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(restrictions).setApplicationRestrictions(config);

        ManagedConfig.load(app);

        assertEquals("init-9", AppPrefs.getMdmInitToken());
        assertEquals("user@example.com", PreferenceStore.getInputEmail());
        assertEquals("http://127.0.0.1:1", AppPrefs.getXdrRegServer());
        assertEquals(FirebaseTracker.EnrollMethod.MDM.name(), PreferenceStore.getXdrEnrollMethod());
    }
}
