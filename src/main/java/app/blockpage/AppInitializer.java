/*
 * Runs app start-up setup. initialize() always queues config and storage setup, which ends by
 * pruning stored usage data. When protection is enabled, it also loads the white domain list,
 * posts a VPN status observer and starts a delayed VPN restart. startInit and runInit share the
 * static initializing flag, so only one restart thread runs at a time. createMainIntent builds the
 * launch intent for the main screen.
 */
package app.blockpage;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.common.vpn.VpnUtil;

import net.obtedex.WhiteDomainList;

import app.zenderen.AndroidUtils;

import app.support.BackgroundExecutor;

import agent.core.AppSettings;

import app.config2.BaseConfig;
import app.data.RepositoryFactory;

public class AppInitializer {

    /**
     * Set by startInit and cleared by runInit once the restart call returns; while it is true,
     * further startInit calls return without starting a thread.
     */
    public static boolean initializing;

    public static void startInit(final Context context, final int waitMillis) {

        if (initializing) {
            return;
        }

        initializing = true;
        (new Thread(() -> runInit(waitMillis, context))).start();
    }

    public static Intent createMainIntent(Context context) {

        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The opening tab depends on policy: the secure access tab when that feature is enabled,
        // otherwise the wtp tab.
        intent.putExtra("EXTRA_NAV_ID", AppSettings.sPolicyConfig.isSecureAccessEnabled() ? R.id.navigation_secure_access : R.id.navigation_wtp);

        return intent;
    }

    public static void initialize(final Context context) {

        Context appContext = context.getApplicationContext();

        BackgroundExecutor.submit(() -> initStorage(context, appContext));

        if (AppSettings.sPolicyConfig.isProtectionEnabled()) {

            // we start loading white domains on app start
            WhiteDomainList.loadAsync();

            BackgroundExecutor.post(() -> reconnectVpn(appContext));

            // The 1000 ms wait is slept on the new thread before the VPN restart check, so it does
            // not block the caller.
            startInit(context, 1000);
        }
    }

    public static void runInit(final int wait, final Context context) {
    
        AndroidUtils.sleep(wait);
        VpnUtil.restartVpnIfNeeded(context, "App Init", false);
        initializing = false;
    }

    public static void initStorage(final Context context, final Context appContext) {

        BaseConfig.getInstance().init(context);
        refreshUsageStats(appContext);
    }

    public static void reconnectVpn(Context context) {

        VpnUtil.observeVpnStatus(context);
    }

    public static void refreshUsageStats(Context context) {

        // Pruning happens only with a valid license. The long literal keeps the cutoff arithmetic
        // out of int range: 180 days is 15,552,000,000 ms.
        if (AppSettings.sLicenseManager.isValid()) {

            // cutoff is 180 days ago
            RepositoryFactory.create(context).removeBeforeTime(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 180);
            RepositoryFactory.create(context).deleteOlderThan(1000);
        }
    }
}
