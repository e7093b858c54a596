package com.pelsavio.entsecurity.common.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.pelsavio.entsecurity.R;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.db.PrivacyApprovedEntity;
import app.zenderen.GlobalState;
import repository.RepositoryProvider;

import static org.robolectric.Shadows.shadowOf;

/** An installed app trusted from the "add installed app" screen is listed as trusted and can be removed there. */
@RunWith(RobolectricTestRunner.class)
public class TrustedAppsTest {
    private static final String PKG = "com.example.trusted";

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        GlobalState.setContext(context);
        MMKV.initialize(context);
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.versionName = "2.1";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.sourceDir = "/data/app/" + PKG + "/base.apk";
        shadowOf(context.getPackageManager()).installPackage(pi);
    }

    @Test
    public void anAppTrustedFromTheInstalledListIsListedAndRemovable() throws Exception {
        TrustedAppAddInstalledApp add = Robolectric.buildActivity(TrustedAppAddInstalledApp.class).setup().get();
        add.trustApp(PKG);
        assertTrue(await(() -> RepositoryProvider.scanTrustRepository().isPackageApproved(PKG), true));

        TrustedAppListActivity list = Robolectric.buildActivity(TrustedAppListActivity.class).setup().get();
        for (int i = 0; i < 100 && list.getItems().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, list.getItems().size());
        PrivacyApprovedEntity entry = list.getItems().get(0);
        assertEquals(PKG, entry.getPackageName());
        assertEquals("2.1", entry.getVersionName());

        list.selectedItems.add(entry);
        list.findViewById(R.id.btn_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(await(() -> RepositoryProvider.scanTrustRepository().isPackageApproved(PKG), false));
    }

    /** Reads off the main thread (Room refuses it) until the value is the expected one, up to 10 s. */
    private static boolean await(Callable<Boolean> read, boolean expected) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> {
            boolean v = read.call();
            for (int i = 0; i < 100 && v != expected; i++) {
                Thread.sleep(100);
                v = read.call();
            }
            return v;
        }).get();
    }
}
