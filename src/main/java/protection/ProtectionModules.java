package protection;

import android.content.pm.PackageInfo;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.helpers.PreferenceStore;

import app.evdevan.WtpPreferences;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import app.zenderen.GlobalState;
import com.pelsavio.dalvavan.internal.impl.AuthImpl;
import service.AuthService;
import kotlin.coroutines.Continuation;

/**
 * The product's protection modules as the device-management side sees them: the settings the
 * server policy writes (the web guard's into its own preferences, real-time scan into the scan's
 * settings, the rest into the shared preference store), the scan engine's versions and
 * switches, and disableAll for unenrollment. Imported also as modules.* and app.protection.*.
 */
public class ProtectionModules {
    private static final String TAG = "ProtectionModules";

    public static final ProtectionModules INSTANCE = new ProtectionModules();
    public static final ProtectionModules instance = INSTANCE;
    public static final Companion Companion = new Companion();
    public static final Settings settings = new Settings();

    public static class Companion {
        public ProtectionModules getInstance() {
            return INSTANCE;
        }
    }

    /** Product id reported with the notification token. */
    public static String getModules() {
        return Const.ProductCode.DALVAVAN.name();
    }

    /** The login service of the product. */
    public AuthService getAuthService() {
        return AuthImpl.INSTANCE;
    }

    public String getAgentVersion() {
        return ScanEngine2.getAgentVersion();
    }

    public CharSequence getEngineVersion() {
        return PreferenceStore.getString(Settings.ENGINE_VERSION, "");
    }

    public CharSequence getPatternVersion() {
        return ScanEngine2.getPatternVersion();
    }

    public String getPreviousVersion() {
        return String.valueOf(PreferenceStore.getPrevVersion());
    }

    /**
     * Turns every module off (used when the device is unenrolled). Called from Java as a suspend
     * function: it finishes at once and returns its result.
     */
    public Object disableAll(Continuation<? super Boolean> continuation) {
        Log.info(TAG, "disableAll");
        settings.setRealtimeScanEnabled(false);
        settings.setScheduleUpdateEnabled(false);
        settings.setWtpEnabled(false);
        return Boolean.TRUE;
    }

    public static class ScanEngine2 {
        public static String getAgentVersion() {
            try {
                PackageInfo info = GlobalState.getContext().getPackageManager()
                        .getPackageInfo(GlobalState.getContext().getPackageName(), 0);
                return info.versionName;
            } catch (Exception e) {
                return "";
            }
        }

        public static String getPatternVersion() {
            return PreferenceStore.getString(Settings.PATTERN_VERSION, "");
        }

        /** The scan's own real-time setting, which the scanner reads. */
        public static boolean isRealTimeScanEnabled() {
            return ScanManager.getScanSettings().isRealtimeEnabled();
        }

        public static boolean isActiveUpdateEnabled() {
            return PreferenceStore.getBoolean(Settings.SCHEDULE_UPDATE, true);
        }

        /** Starts a pattern update now, as the About screen's update button does. */
        public static void updateNow() {
            Log.info(TAG, "updateNow");
            com.pelsavio.entsecurity.common.scanner.ScanManager.updatePattern(false);
        }
    }

    /** What the server policy sets for the modules. */
    public static class Settings {
        public static final String ALLOW_CONFIG = "POLICY_AllowConfig";
        static final String SCHEDULE_UPDATE = "POLICY_ScheduleUpdate";
        static final String SCHEDULE_UPDATE_DAYS = "POLICY_ScheduleUpdateDays";
        static final String WTP_BLOCK_LIST = "POLICY_WtpBlockList";
        static final String WTP_APPROVED_LIST = "POLICY_WtpApprovedList";
        static final String PATTERN_VERSION = "PATTERN_VERSION";
        static final String ENGINE_VERSION = "ENGINE_VERSION";
        static final String UPDATE_REQUESTED = "PATTERN_UPDATE_REQUESTED";

        public void setAllowConfig(boolean allow) {
            PreferenceStore.putBoolean(ALLOW_CONFIG, allow);
        }

        public void setRealtimeScanEnabled(boolean enabled) {
            ScanManager.getScanSettings().setRealtimeEnabled(enabled);
        }

        public void setScheduleUpdateEnabled(boolean enabled) {
            PreferenceStore.putBoolean(SCHEDULE_UPDATE, enabled);
        }

        public void setScheduleUpdateDays(int days) {
            PreferenceStore.putInt(SCHEDULE_UPDATE_DAYS, days);
        }

        public void setWtpEnabled(boolean enabled) {
            WtpPreferences.setWrsStatus(enabled);
        }

        public void setWtpProtectLevel(int level) {
            WtpPreferences.setWrsLevel(level);
        }

        public void setWtpBlockUntested(int block) {
            WtpPreferences.setWrsFilterUntested(block != 0);
        }

        public void setWtpLists(String blockList, String approvedList) {
            PreferenceStore.putString(WTP_BLOCK_LIST, blockList);
            PreferenceStore.putString(WTP_APPROVED_LIST, approvedList);
        }
    }
}
