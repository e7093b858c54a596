package app.token;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.unified.helpers.MdmHelper;

import java.util.Locale;

import app.core.AppPrefs;

/**
 * Enroll parameters and the device's management mode. Enroll parameters (deep link, install
 * referrer) are stored under the preference key their name gives ("token" -> TOKEN, "email" ->
 * EMAIL); init detects whether a device-owner or profile-owner manager runs this device.
 * Imported also as token.*, network.* and mdm.*.
 */
public class TokenValidator {
    public static String normalizeKey(String name) {
        return name.trim().toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z0-9]", "_");
    }

    public static void init(Context context) {
        MdmHelper.ModeManager.init(context);
    }

    public static MdmHelper.Mode getMdmMode(Context context) {
        return MdmHelper.getMode();
    }

    /** Managed means a device owner or profile owner manages this device. */
    public static boolean isManagedMode(MdmHelper.Mode mode) {
        return mode.compareTo(MdmHelper.Mode.ProfileOwner) >= 0;
    }

    /**
     * Registers this managed device with the init token its MDM gave (managed config or enroll
     * link); the server's reply goes to the MDM register handler (TokenUpdateListener). Nothing is
     * sent without a token or while a registration is still running.
     */
    public static void startValidation(Context context) {
        String initToken = AppPrefs.getMdmInitToken();
        if (TextUtils.isEmpty(initToken) || isValidating()) {
            return;
        }
        SaasNetApi.registerMdm(initToken);
    }

    /** The MDM registration is waiting for the server's reply. */
    public static boolean isValidating() {
        return SaasNetApi.isPending(AppPrefs.getMdmRegisterPath());
    }
}
