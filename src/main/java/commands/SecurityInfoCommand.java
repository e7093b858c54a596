/*
 * Reports security status in a nested "SecurityInfo" Bundle: real-time scan and active update
 * flags from the scan engine always, passcode keys only where passcode checks are supported.
 */
package commands;

import android.content.Context;
import android.os.Bundle;

import app.upload.DeviceSettings;

import protection.ProtectionModules;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.DeviceAdminHelper;
import com.pelsavio.dalvavan.server.foundation.Error;

import app.settings2.DeviceAdminComponents;

public class SecurityInfoCommand implements CommandHandler {

    private static final String TAG = "Dalvavan.SecurityInfo";

    @Override
    public Bundle execute(Context context, String serialNumber, Bundle params) throws Error {
        Log.info(TAG, "SecurityInfo command execute.");
        Bundle data = new Bundle();
        Bundle sec = new Bundle();
        if (DeviceSettings.isPasscodeCheckSupported()) {
            // Both passcode keys get the same value, whether the password meets the complexity
            // from DeviceAdminComponents, so PasscodePresent is false for a weak password too.
            boolean isPasswordSet = DeviceAdminHelper.isPasswordComplexityMet(context, DeviceAdminComponents.getPasswordComplexity());
            sec.putBoolean("PasscodePresent", isPasswordSet);
            sec.putBoolean("PasscodeCompliant", isPasswordSet);
        }
        sec.putBoolean("RealTimeScanEnabled", ProtectionModules.ScanEngine2.isRealTimeScanEnabled());
        sec.putBoolean("ActiveUpdateEnabled", ProtectionModules.ScanEngine2.isActiveUpdateEnabled());
        data.putBundle("SecurityInfo", sec);
        return data;
    }
}
