/*
 * Wraps the platform DevicePolicyManager around this app's device-admin receiver: it checks
 * whether that admin is active, reads password expiry and complexity, asks the user to activate
 * the admin, wipes data, and fetches delegated network and security logs. Password checks pick
 * their path by API level: below 29 they rely on the active admin, and from 29 they read the
 * platform's complexity value and map it onto the local PasswordComplexity scale. Several methods
 * catch exceptions and return a fixed fallback (false, true, NONE or null), so callers get a value
 * instead of a crash.
 */
package com.pelsavio.unified.helpers;

import android.app.admin.DevicePolicyManager;
import android.app.admin.NetworkEvent;
import android.app.admin.SecurityLog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.receivers.XdrDeviceAdminReceiver;

import java.util.List;

import app.zenderen.AppListUtil;
import app.zenderen.GlobalState;

public class DeviceAdminHelper {
    /**
     * Built when the class is first loaded, using GlobalState's context, because the ComponentName
     * constructor reads the package name from that context; that context must already be set
     * before any member of this class is first used.
     */
    public static final ComponentName ADMIN_COMPONENT = new ComponentName(GlobalState.getContext(), XdrDeviceAdminReceiver.class);

    /**
     * Declaration order is the strength order (NONE < LOW < MEDIUM < HIGH).
     * isPasswordComplexityMet compares ordinals, so reordering the constants would change which
     * passwords pass.
     */
    public enum PasswordComplexity {
        NONE, LOW, MEDIUM, HIGH;

        public static PasswordComplexity[] allValues() {
            return new PasswordComplexity[]{
                    NONE,
                    LOW,
                    MEDIUM,
                    HIGH
            };
        }
    }

    /**
     * The context argument is ignored; only the running SDK level decides, so API 28 and below
     * count as legacy.
     */
    public static boolean isLegacyOs(Context context) {
        return Build.VERSION.SDK_INT < 29;
    }

    public static boolean isAdminActive(Context context) {
        context = context.getApplicationContext();
        return AppListUtil.isActiveAdmin(context, context.getPackageName());
    }

    /**
     * Only legacy OS versions with an active admin are checked. On every other path, and on any
     * Throwable, the result is false.
     */
    public static boolean isPasswordExpired(Context context) {
        try {
            if (isLegacyOs(context)) {
                if (isAdminActive(context)) {
                    long expire_time = getDevicePolicyManager(context).getPasswordExpiration(ADMIN_COMPONENT);
                    // An expiration of 0 means no expiry is set, so it is never reported as
                    // expired; for example, a time one second in the past with a non-zero value
                    // returns true.
                    return expire_time != 0L && expire_time < System.currentTimeMillis();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On legacy OS versions this returns the platform's isActivePasswordSufficient and ignores the
     * requested level. On newer versions it compares ordinals. If the admin is inactive on a
     * legacy OS, or anything throws, it returns true.
     */
    public static boolean isPasswordComplexityMet(Context context, PasswordComplexity complexity) {
        try {
            if (isLegacyOs(context)) {
                if (isAdminActive(context)) {
                    return getDevicePolicyManager(context).isActivePasswordSufficient();
                }
            } else {
                PasswordComplexity currentComplexity = getPasswordComplexity2(context);
                Log.error("DeviceAdminHelper", "currentComplexity: " + currentComplexity + ", needed: " + complexity);
                // For example, a current MEDIUM (ordinal 2) meets a needed LOW (1) or MEDIUM (2),
                // but not HIGH (3).
                return currentComplexity.ordinal() >= complexity.ordinal();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Below API 29 this never calls the platform and always returns NONE.
     */
    public static PasswordComplexity getPasswordComplexity2(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return policyValueToComplexity(getDevicePolicyManager(context).getPasswordComplexity());
        }
        return PasswordComplexity.NONE;
    }

    public static DevicePolicyManager getDevicePolicyManager(Context context) {
        context = context.getApplicationContext();
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Maps the platform's PASSWORD_COMPLEXITY_* constants first. After that, any value below 4 is
     * treated as an ordinal index, so 2 gives MEDIUM. A negative value throws an index exception,
     * which is caught and gives NONE, as does any other unmatched value.
     */
    public static PasswordComplexity policyValueToComplexity(int complexity) {
        try {
            if (complexity == DevicePolicyManager.PASSWORD_COMPLEXITY_NONE) {
                return PasswordComplexity.NONE;
            } else if (complexity == DevicePolicyManager.PASSWORD_COMPLEXITY_LOW) {
                return PasswordComplexity.LOW;
            } else if (complexity == DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM) {
                return PasswordComplexity.MEDIUM;
            } else if (complexity == DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH) {
                return PasswordComplexity.HIGH;
            } else if (complexity < PasswordComplexity.values().length) {
                return PasswordComplexity.values()[complexity];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PasswordComplexity.NONE;
    }

    /**
     * This starts the system's add-device-admin screen for ADMIN_COMPONENT and does not catch
     * errors. Starting an activity from a non-activity context may need extra intent flags that
     * are not set here.
     */
    public static void requestAdminActivation(Context context) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ADMIN_COMPONENT);
        context.startActivity(intent);
    }

    /**
     * Acts only while the admin is active, and passes the external-storage wipe flag. Exceptions
     * are printed and swallowed, so the caller cannot tell whether the wipe went through.
     */
    public static void wipeDeviceData(Context context) {
        try {
            if (isAdminActive(context)) {
                Log.error("DeviceAdminHelper", "admin wipeData");
                getDevicePolicyManager(context).wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the inverse of policyValueToComplexity for the four named levels. NONE and any
     * unmatched value both map to PASSWORD_COMPLEXITY_NONE.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static int complexityToPolicyValue(PasswordComplexity complexity) {
        switch (complexity) {
            case LOW:
                return DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
            case MEDIUM:
                return DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
            case HIGH:
                return DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
            case NONE:
            default:
                return DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
        }
    }

    /**
     * Returns null below API 26 or on failure, so callers must check for null before using the
     * list.
     */
    public static List<String> getDelegatedScopes2(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // A null admin asks for the scopes delegated to this app's own package, rather
                // than scopes held by an admin component.
                List<String> delegatedScopes = getDevicePolicyManager(context).getDelegatedScopes(null, context.getPackageName());
                Log.info("DeviceAdminHelper", "DelegatedScopes: " + delegatedScopes);
                return delegatedScopes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs API 29 and the network-logging delegation; otherwise, or on failure, it returns null.
     * batchToken is passed straight to retrieveNetworkLogs to choose which batch to read.
     */
    public static List<NetworkEvent> getNetworkLogs(Context context, long batchToken) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                List<String> delegatedScopes = getDelegatedScopes2(context);
                // The scope check runs first, so a non-delegated app gets null without calling
                // retrieveNetworkLogs.
                if (delegatedScopes != null && delegatedScopes.contains(DevicePolicyManager.DELEGATION_NETWORK_LOGGING)) {
                    List<NetworkEvent> networkLogs = getDevicePolicyManager(context).retrieveNetworkLogs(null, batchToken);
                    Log.info("DeviceAdminHelper", "NetworkLogs: " + networkLogs);
                    return networkLogs;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same pattern as getNetworkLogs, but it needs API 31 and the security-logging delegation, and
     * it takes no batch token.
     */
    public static List<SecurityLog.SecurityEvent> getSecurityLogs(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                List<String> delegatedScopes = getDelegatedScopes2(context);
                if (delegatedScopes != null && delegatedScopes.contains(DevicePolicyManager.DELEGATION_SECURITY_LOGGING)) {
                    List<SecurityLog.SecurityEvent> securityLogs = getDevicePolicyManager(context).retrieveSecurityLogs(null);
                    Log.info("DeviceAdminHelper", "SecurityLogs: " + securityLogs);
                    return securityLogs;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
