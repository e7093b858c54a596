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
import com.pelsavio.entsecurity.Services;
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
import com.pelsavio.tmmssuite.scan.internal.ScanData;
import repository.RepositoryProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Trusted apps: one trusted from the "add installed app" screen is listed and can be removed there,
 * and a trusted app's threat is left out of the Security tab's list until the trust is removed.
 */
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
        assertTrue(Services.readOffMain(() -> RepositoryProvider.scanTrustRepository().isPackageApproved(PKG), v -> v));

        TrustedAppListActivity list = Robolectric.buildActivity(TrustedAppListActivity.class).setup().get();
        for (int i = 0; i < 100 && (list.getItems() == null || list.getItems().isEmpty()); i++) {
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
        assertFalse(Services.readOffMain(() -> RepositoryProvider.scanTrustRepository().isPackageApproved(PKG), v -> !v));
    }

    @Test
    public void aThreatOfATrustedAppIsHiddenUntilTheTrustIsRemoved() throws Exception {
        String flagged = "com.example.flagged";
        Executors.newSingleThreadExecutor().submit(() -> RepositoryProvider.virusRepository()
                .insertRecord("AndroidOS_Sample.A,Threat | Flagged", flagged, 1, "Threat:Threat#Flagged", null)).get();
        Callable<Boolean> listed = () -> ScanData.getVirusList().stream().anyMatch(e -> flagged.equals(e.getMalwarePackageName()));
        assertTrue(Services.readOffMain(listed, v -> v));

        // as the trust screens approve an installed app
        ScanData.updateRecordWithDetails(false, flagged, "Flagged", 1, "1.0", "/data/app/flagged.apk", "", 0, null, null);
        assertFalse(Services.readOffMain(listed, v -> !v));

        ScanData.removeTrustByPackage(flagged);
        assertTrue(Services.readOffMain(listed, v -> v));
    }
}
