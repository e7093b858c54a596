package com.pelsavio.entsecurity.common.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import agent.core.AgentInitializer;
import agent.core.AppSettings;
import app.about.AppInfo;
import app.db.PrivacyEntry;
import app.db.RepackEntry;
import app.db.VirusEntry;
import app.model2.MarsLeakReport;
import app.scan2.AppPrivacyInfo;
import app.zenderen.GlobalState;
import model.MessageListener;
import model.PolicyConfig;
import model.StatusProvider;

/**
 * The Security tab's malware group: stored threat, PUA, repack and privacy results become rows
 * ranked by risk, and the tab's level follows the protection level for privacy findings.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityViewModelTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        GlobalState.setContext(context);
        AppInfo.appContext = context;
        MMKV.initialize(context);
        for (String pkg : new String[]{"com.example.threat", "com.example.adware", "com.example.repack", "com.example.leaky"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            shadowOf(context.getPackageManager()).installPackage(pi);
        }
        // every scan feature of the policy on
        PolicyConfig policy = (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class}, (p, m, a) -> m.getReturnType() == boolean.class ? true : null);
        StatusProvider licence = (StatusProvider) Proxy.newProxyInstance(StatusProvider.class.getClassLoader(),
                new Class<?>[]{StatusProvider.class}, (p, m, a) -> true);
        MessageListener noPush = (MessageListener) Proxy.newProxyInstance(MessageListener.class.getClassLoader(),
                new Class<?>[]{MessageListener.class}, (p, m, a) -> null);
        AgentInitializer.Installer.install(scanconfig.EngineConfig::new, policy, licence, noPush, null);
    }

    @After
    public void tearDown() {
        // The app's own policy and licence again (as XdrApp installs them) for the tests that follow.
        AppSettings.sUnifiedAgent.init();
    }

    @Test
    public void storedResultsBecomeRowsRankedThreatPuaRepackPrivacy() {
        SecurityViewModel vm = new SecurityViewModel();
        vm.updateVirusDb(Arrays.asList(
                new VirusEntry("1", "AndroidOS_Sample.A,Threat | Sample", "com.example.threat", 1, "Threat:Threat#Sample", null),
                new VirusEntry("2", "AndroidOS_Adware.B,PUA | Adware", "com.example.adware", 1, "PUA:PUA#Adware", null)));
        vm.updateRepackDb(Collections.singletonList(new RepackEntry("/data/app/repack.apk", "com.example.repack", "Repack", 1,
                "", "", "", "", "", 0, -1, 0, 0, null, 0L, null)));
        vm.updatePrivacyDb(Collections.singletonList(new PrivacyEntry("p", "com.example.leaky", "Leaky", "/data/app/leaky.apk",
                1, 0, "0x3", 3, null, null, 0)));
        vm.updateScanResult();

        List<String> rows = new ArrayList<>();
        for (SecurityViewModel.ChildTag tag : vm.getMalwareGroup().children) rows.add(tag.packageName + ":" + tag.risk);
        assertEquals(Arrays.asList("com.example.threat:FATAL", "com.example.adware:HIGH_2",
                "com.example.leaky:HIGH_1", "com.example.repack:HIGH_1"), rows);
        assertEquals(context.getString(R.string.high_privacy), vm.getMalwareGroup().children.get(2).desc);
        assertEquals(vm.getMalwareGroup(), vm.getGroups().get(0));
    }

    @Test
    public void aLowPrivacyRiskRaisesTheLevelOnlyAtHighProtection() {
        AppPrivacyInfo lowRisk = new AppPrivacyInfo();
        lowRisk.marsResult = new MarsLeakReport();
        lowRisk.marsResult.privacyRiskLevel = 1;

        ScanManager.getScanSettings().setProtectionLevel(ProtectionLevel.LOW);
        SecurityViewModel vm = new SecurityViewModel();
        vm.preAppScan();
        vm.increaseGlobalLevel(lowRisk);
        assertEquals(SecurityViewModel.RiskLevel.UNKNOWN, vm.getGlobalLevelData().getValue());

        ScanManager.getScanSettings().setProtectionLevel(ProtectionLevel.HIGH);
        vm.increaseGlobalLevel(lowRisk);
        assertEquals(SecurityViewModel.RiskLevel.LOW, vm.getGlobalLevelData().getValue());

        AppPrivacyInfo pua = new AppPrivacyInfo();
        pua.virusName = "AndroidOS_Adware.B,PUA";
        vm.increaseGlobalLevel(pua);
        assertEquals(SecurityViewModel.RiskLevel.HIGH_2, vm.getGlobalLevelData().getValue());
    }
}
