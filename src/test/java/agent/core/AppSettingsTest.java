package agent.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import model.MessageListener;
import model.PolicyConfig;
import model.StatusProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The names the app reads the licence and policy under (license, status, enrollment, ...) answer
 * from whatever the product implementation installed, and follow it when it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /** A product licence that is valid only once enrolled. */
    static class Enrollment implements StatusProvider {
        boolean enrolled;
        @Override public boolean isValid() { return enrolled; }
        @Override public boolean isActive() { return enrolled; }
        @Override public boolean isLicensed() { return enrolled; }
        @Override public boolean isActivated() { return enrolled; }
    }

    private static PolicyConfig policy(boolean virusScan) {
        return (PolicyConfig) Proxy.newProxyInstance(PolicyConfig.class.getClassLoader(),
                new Class<?>[]{PolicyConfig.class},
                (p, m, a) -> m.getName().equals("isVirusScanEnabled") ? virusScan : null);
    }

    private static void install(StatusProvider licence, PolicyConfig policy) {
        MessageListener noPush = (MessageListener) Proxy.newProxyInstance(
                MessageListener.class.getClassLoader(), new Class<?>[]{MessageListener.class},
                (p, m, a) -> null);
        AgentInitializer.Installer.install(scanconfig.EngineConfig::new, policy, licence, noPush, null);
    }

    private static boolean anyAliasValid() {
        return AppSettings.license.isValid() || AppSettings.status.isValid()
                || AppSettings.enrollment.isValid() || AppSettings.enrollInfo.isValid()
                || AppSettings.licenseManager.isValid() || AppSettings.license.isActive()
                || AppSettings.license.isLicensed() || AppSettings.license.isActivated();
    }

    /** Puts back the app's own agent, licence and policy (as XdrApp installs them) for the tests that follow. */
    @After
    public void restoreAppAgent() {
        AppSettings.sUnifiedAgent.init();
    }

    @Test
    public void licenceAliasesSayUnlicensedUntilTheProductEnrolls() {
        Enrollment enrollment = new Enrollment();
        install(enrollment, policy(false));
        assertFalse(anyAliasValid());

        enrollment.enrolled = true;
        assertTrue(AppSettings.license.isValid() && AppSettings.status.isValid()
                && AppSettings.enrollment.isValid() && AppSettings.enrollInfo.isValid()
                && AppSettings.licenseManager.isValid() && AppSettings.license.isActive());

        // Another product installed later (XdrApp.setUnifiedAgent) is what the aliases then read.
        install(new Enrollment(), policy(false));
        assertFalse(anyAliasValid());
    }

    @Test
    public void policyAliasesFollowTheInstalledPolicy() {
        install(new Enrollment(), policy(true));
        assertTrue(AppSettings.getFeatures().isVirusScanEnabled()
                && AppSettings.instance.isVirusScanEnabled()
                && AppSettings.policyConfig.isVirusScanEnabled());

        install(new Enrollment(), policy(false));
        assertFalse(AppSettings.getInstance().isVirusScanEnabled()
                || AppSettings.features.isVirusScanEnabled());
    }
}
