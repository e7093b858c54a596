package app.token;

import android.content.Context;

import com.pelsavio.unified.helpers.MdmHelper;

import java.util.Locale;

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
}
