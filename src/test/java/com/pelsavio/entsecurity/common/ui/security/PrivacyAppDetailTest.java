package com.pelsavio.entsecurity.common.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.Services;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import agent.core.AppSettings;
import app.zenderen.GlobalState;
import model.PolicyConfig;
import repository.RepositoryProvider;

/**
 * The privacy detail of a flagged app, as the Security tab opens it: approve (after the
 * confirmation), remove the approval (opened from the approved list) and uninstall.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAppDetailTest {
    private static final String PKG = "com.example.leaky";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        MMKV.initialize(app);
        // a policy with the protection on
        AppSettings.sPolicyConfig = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE
                        : m.getReturnType() == int.class ? 0 : null);
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.sourceDir = "/data/app/" + PKG + "/base.apk";
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    @After
    public void tearDown() {
        AppSettings.sUnifiedAgent.init();
    }

    private PrivacyAppDetail open(boolean fromApproveList) {
        // the Security tab's list (SecurityAdapter) starts it from its activity
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyAppDetail.start(tab, PKG, "Leaky", "/data/app/" + PKG + "/base.apk", 1, "3", 2, fromApproveList); // leak bits "3": the engine's privacy bitmap
        Intent intent = shadowOf(tab).getNextStartedActivity();
        return Robolectric.buildActivity(PrivacyAppDetail.class, intent).setup().get();
    }

    @Test
    public void approveThenRemoveTheApprovalThenUninstall() throws Exception {
        PrivacyAppDetail detail = open(false);
        // labelled with the action it takes, not with the toast that follows it
        assertEquals(detail.getString(R.string.privacy_approve_add), ((Button) detail.findViewById(R.id.privacy_action_approve)).getText().toString());
        detail.findViewById(R.id.privacy_action_approve).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(201, shadowOf(detail).getResultCode());
        assertTrue(Services.readOffMain(() -> RepositoryProvider.scanTrustRepository().isPackageApproved(PKG), v -> v));

        PrivacyAppDetail approved = open(true);
        approved.findViewById(R.id.privacy_action_approve).performClick();
        assertEquals(202, shadowOf(approved).getResultCode());
        assertFalse(Services.readOffMain(() -> RepositoryProvider.scanTrustRepository().isPackageApproved(PKG), v -> !v));

        PrivacyAppDetail again = open(false);
        again.findViewById(R.id.privacy_action_uninstall).performClick();
        Intent uninstall = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + PKG, uninstall.getDataString());
        assertTrue(again.isFinishing());
    }
}
