/*
 * Stores and enforces a passcode policy from a payload bundle. install saves the bundle under
 * "PasscodePayload", applies it, then broadcasts a violation status check to this app's own
 * package. applyPolicy parses the payload into public fields and decides whether a passcode is
 * enforced. If it is and the device admin is active, it sets lock timeout on every OS, plus
 * quality, length, history and expiry on legacy OS. If it is not enforced, clearPasscodePolicy
 * resets everything. loadPayload returns the saved bundle.
 */
package app.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.DeviceAdminHelper;
import com.pelsavio.dalvavan.server.foundation.Error;
import com.pelsavio.dalvavan.server.foundation.POSIXError;
import com.pelsavio.dalvavan.server.foundation.PreferenceStore;

import app.settings2.DeviceAdminComponents;
import app.manager.ProfileManager;
import app.upload.DeviceSettings;

import java.io.IOException;

public class PasscodePolicy implements PolicyHandler {
    public final Context context;
    /**
     * Holds the last installed payload so loadPayload can return it later.
     */
    public PreferenceStore payloadStore;

    /**
     * These fields are filled by parsePayload; quality is only written by clearPasscodePolicy.
     */
    public int     quality = 0;
    public boolean forcePin = false;
    public boolean requireAlphanumeric = false;
    public int     minLength = 0;
    public long     maxPinAgeDays = 0;
    public long     maxInactivityMinutes = 0;
    public int     pinHistory = 0;
    public DeviceAdminHelper.PasswordComplexity complexity = DeviceAdminHelper.PasswordComplexity.NONE;

    public PasscodePolicy(Context context){
        this.context = context;
        payloadStore = new PreferenceStore(context, "com.apple.mobiledevice.passwordpolicy");
    }

    @Override
    public Bundle uninstall(Bundle args) throws Error {
        return null;
    }

    @Override
    public Bundle install(Bundle args) throws Error {
        Log.debug(TAG, "PasscodePolicy install begin!");
        try {
            // The bundle is saved before it is parsed, so a payload later rejected with EINVAL is
            // still stored; a failed save aborts with EACCES before anything is applied.
            payloadStore.putBundle("PasscodePayload", args);
        } catch (IOException e) {
            e.printStackTrace();
            throw POSIXError.EACCES;
        }
        applyPolicy(args);

        //Send broadcast to violation to check the profile status.
        Intent intent = new Intent();
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(this.context.getPackageName());
        intent.setAction("com.pelsavio.tmmssuite.VIOLATION_STATUS_CHECK");
        this.context.sendBroadcast(intent);
        return null;
    }

    //Resets the passcode restrictions to none.
    public void clearPasscodePolicy() {
        // The complexity is reset on every OS; the DevicePolicyManager limits are reset only on
        // legacy OS and only while the admin is active.
        ProfileManager pm = ProfileManager.getInstance(context);
        DeviceAdminHelper.PasswordComplexity passwordComplexity = DeviceAdminHelper.PasswordComplexity.NONE;
        DeviceAdminComponents.setPasswordComplexity(passwordComplexity);
        if(DeviceAdminHelper.isLegacyOs(context)){
            if (pm.isDeviceAdminActive()) {
                final DevicePolicyManager dpm = pm.getDevicePolicyManager();
                final ComponentName admin = pm.getAdminComponent();
                quality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                dpm.setPasswordQuality(admin, quality);
                dpm.setPasswordMinimumLength(admin, 0);
                dpm.setPasswordExpirationTimeout(admin, 0);
                dpm.setPasswordHistoryLength(admin, 0);
                dpm.setMaximumTimeToLock(admin, 0);
            }
        }
    }

    public boolean isMdmConfigAllowed() {
        return DeviceSettings.isAllowConfigMdm();
    }
    public boolean isPasscodeEnabled(Context context) {
        return DeviceSettings.isPasscodeEnabled(context);
    }
    /**
     * Stores isAllowed as the DeviceSettings passcode-enabled flag.
     */
    public void setMdmConfigAllowed(Context context, boolean isAllowed) {
        DeviceSettings.setPasscodeEnabled(context, isAllowed);
    }

    public Bundle loadPayload(){
        return payloadStore.getBundle("PasscodePayload");
    }

    public void applyPolicy(Bundle payload) throws Error {
        final ProfileManager pm = ProfileManager.getInstance(context);
        // Read before parsing so the decision below uses the stored MDM setting, not anything in
        // this payload.
        boolean isAllowMdmConfig = isMdmConfigAllowed();
        parsePayload(payload);
        Log.info(TAG, "allow_MDM_config: " + isAllowMdmConfig);
        Log.info(TAG, "forcePIN: " + forcePin);
        // With MDM config allowed, enforcement follows the stored passcode-enabled flag; otherwise
        // it follows forcePIN, which is also saved as that flag. For example, allowed with a
        // stored false and forcePIN true ends in clearPasscodePolicy.
        if (isAllowMdmConfig) {
            isAllowMdmConfig = isPasscodeEnabled(context);
        } else {
            isAllowMdmConfig = forcePin;
            setMdmConfigAllowed(context, isAllowMdmConfig);
        }

        Log.info(TAG, "passcodeEnabled: " + isAllowMdmConfig);
        if (isAllowMdmConfig && forcePin) {
            // With an inactive admin nothing is applied, and the existing limits are not cleared
            // either.
            if (pm.isDeviceAdminActive()) {
                final DevicePolicyManager dpm = pm.getDevicePolicyManager();
                final ComponentName admin = pm.getAdminComponent();
                // Quality, length, history and expiry go through DevicePolicyManager only on legacy OS; otherwise
                // complexity was already passed to DeviceAdminComponents during parsing.
                if(DeviceAdminHelper.isLegacyOs(this.context)) {
                    switch (complexity) {
                        case HIGH:
                            dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                            dpm.setPasswordMinimumLength(admin, 6);
                            break;
                        case MEDIUM:
                            dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                            dpm.setPasswordMinimumLength(admin, 4);
                            break;
                        case LOW:
                            dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                            break;
                        default:
                            dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                            dpm.setPasswordMinimumLength(admin, 0);
                            break;
                    }
                    // The payload's length only raises the complexity's minimum.
                    if (minLength > dpm.getPasswordMinimumLength(admin)) {
                        dpm.setPasswordMinimumLength(admin, minLength);
                    }
                    // A pinHistory of 0 sets no history limit.
                    dpm.setPasswordHistoryLength(admin, pinHistory);
                    // Days to milliseconds; 0 means no expiry.
                    dpm.setPasswordExpirationTimeout(admin, maxPinAgeDays*24L*60*60*1000);
                }

                // Applied on every OS; minutes to milliseconds in long arithmetic, e.g. 5 gives
                // 300000, and 0 sets no admin limit.
                dpm.setMaximumTimeToLock(admin, maxInactivityMinutes*60*1000);
            }
        } else {
            clearPasscodePolicy();
        }
    }

    public void parsePayload(Bundle args) throws Error{
        Log.error(TAG, "parsePayload: " + args);
        forcePin = args.getBoolean("forcePIN", false);
        requireAlphanumeric = args.getBoolean("requireAlphanumeric", false);
        // Stored as long so later conversions to milliseconds do not overflow int.
        maxPinAgeDays = (long)args.getInt("maxPINAgeInDays", 0);
        maxInactivityMinutes = (long) args.getInt("maxInactivity", 0);
        int policy_complexity = args.getInt("complexity", 0);

        complexity = DeviceAdminHelper.policyValueToComplexity(policy_complexity);
        // Complexity is handed on before minLength and pinHistory are checked, so it stays set
        // even if validation below throws.
        DeviceAdminComponents.setPasswordComplexity(complexity);

        int length = args.getInt("minLength", 0);
        // 0 means no requirement; any other value must be 4 to 10 inclusive, so 3 or 11 throws
        // EINVAL. Fields assigned above keep their new values.
        if ((length != 0) && ((length < 4) || (length > 10))) {
            throw POSIXError.EINVAL;
        } else {
            this.minLength = length;
        }

        int history = args.getInt("pinHistory", 0);
        // 0 means no history; otherwise 2 to 10 inclusive, so 1 throws EINVAL after minLength was
        // already updated.
        if ((history != 0) && ((history < 2) || (history > 10))) {
            throw POSIXError.EINVAL;
        } else {
            this.pinHistory = history;
        }
    }
    private static final String TAG = "PasscodePolicy";
}
