package violation;

import android.content.Context;

import com.pelsavio.unified.helpers.DeviceAdminHelper;

import java.util.HashSet;
import java.util.Set;

import app.settings2.DeviceAdminComponents;
import app.upload.DeviceSettings;
import protection.ProtectionModules;

/**
 * The policy violations of this device as codes: 3 real-time scan off, 5 passcode below the
 * policy's complexity; 6 alone when there is none.
 */
public class ViolationStatus {
    public static Set<Integer> getViolations(Context context) {
        Set<Integer> violations = new HashSet<>();
        if (!ProtectionModules.ScanEngine2.isRealTimeScanEnabled())
            violations.add(3);
        if (DeviceSettings.isPasscodeEnabled(context)
                && !DeviceAdminHelper.isPasswordComplexityMet(context, DeviceAdminComponents.getPasswordComplexity()))
            violations.add(5);
        if (violations.isEmpty())
            violations.add(6);
        return violations;
    }
}
