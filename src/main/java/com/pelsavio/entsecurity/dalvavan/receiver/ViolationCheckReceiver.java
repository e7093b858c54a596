/*
 * Reacts to two broadcast actions, but only while the license is valid and the device is unlocked.
 * The violation check posts one notification per reported violation after a delay. The
 * device-admin check either opens the activity for feature 308 or cancels the scheduled check.
 * Both helpers are static, so they can be called without a receiver instance.
 */
package com.pelsavio.entsecurity.dalvavan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.SystemPwdHintActivity;
import com.pelsavio.entsecurity.common.ui.main.MainActivity;
import com.pelsavio.entsecurity.dalvavan.ui.PolicyActivity;
import com.pelsavio.unified.helpers.DeviceAdminHelper;
import com.pelsavio.unified.helpers.NotificationCanceller;

import violation.ViolationStatus;

import app.support.BackgroundExecutor;
import app.support.NotificationHelper;

import java.util.Set;

import app.zenderen.DeviceIdGenerator;

import app.settings2.DeviceAdminComponents;

import agent.core.AppSettings;

import app.permission.ConfigKeys;

import scheduler.DeviceAdminCheckScheduler;

public class ViolationCheckReceiver extends BroadcastReceiver {

    /**
     * Code 6 in the set suppresses every notification, even when other codes are present. Code 3
     * opens PolicyActivity, code 5 opens SystemPwdHintActivity and code 4 opens MainActivity. Any
     * other code also targets MainActivity, with title and content left null. Example: {3, 5}
     * posts twice, in the set's iteration order.
     */
    public static void notifyViolations(final Context context) {
        Set<Integer> violations = ViolationStatus.getViolations(context);
        if (violations.contains(6)) {
            Log.debug("DalvavanViolationCheckReceiver", "Device status is healthy/protected, don't need to notify.");
            return;
        }
        for (int i : violations) {
            Intent intent = new Intent(context, MainActivity.class);
            String title = null;
            String content = null;
            if (i == 4) {
                title = context.getString(R.string.ptn_out_of_date);
                content = context.getString(R.string.violation_ptnofd_msg);
            } else if (i == 3) {
                title = context.getString(R.string.rts_off);
                content = context.getString(R.string.violation_rtsoff_msg);
                intent = new Intent(context, PolicyActivity.class);
            } else if (i == 5) {
                title = context.getString(R.string.pwd_non_compliance);
                content = context.getString(R.string.violation_pwdnoncompliant_msg);
                intent = new Intent(context, SystemPwdHintActivity.class);
            }
            // Each iteration cancels and then reposts id 40040, so all violations share one
            // notification id.
            NotificationCanceller.cancelNotification(
                    context,
                    40040
            );
            // NEW_TASK is required because a receiver's context is not an Activity. CLEAR_TOP
            // reuses an existing instance of the target by clearing the activities above it.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            NotificationHelper.showNotification(
                    context,
                    "NTF_CHANNEL_MSG",
                    40040,
                    intent,
                    title,
                    content
            );
        }
    }

    public static void startEnableAdmin(Context context) {
        ConfigKeys.startActionActivity(
                context,
                308,
                true, true
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info("DalvavanViolationCheckReceiver", "onReceive: " + intent.getAction());
        // Both guards return before the action is read, so neither action runs while the license
        // is invalid or the device is locked.
        if (!AppSettings.sLicenseManager.isValid()) {
            Log.warn("DalvavanViolationCheckReceiver", "License is expired");
            return;
        }
        if (DeviceIdGenerator.isDeviceLocked(context)) {
            Log.warn("DalvavanViolationCheckReceiver", "Device is locked");
            return;
        }
        if (intent.getAction().equals("com.pelsavio.tmmssuite.VIOLATION_STATUS_CHECK")) {
            // 90000 ms is 90 seconds, after which notifyViolations runs on the main thread with
            // this call's context.
            BackgroundExecutor.executeOnMainThreadDelayed(90000L, () -> notifyViolations(context));

        } else if (intent.getAction().equals("com.pelsavio.tmmssuite.DEVICE_ADMIN_CHECK")) {
            try {
                // Activation is requested only while admin is inactive and anti-theft or the
                // password setting is on. For example, inactive admin with both features off stops
                // the scheduled check, as does an active admin.
                if ((!DeviceAdminHelper.isAdminActive(context)) &&
                        (DeviceAdminComponents.isAntiTheftEnabled()
                        || DeviceAdminComponents.isPasswordSetting())
                ) {
                    Log.info(
                            "DalvavanViolationCheckReceiver",
                            "Device admin pop up is needed now, startEnableAdminActivity");
                    startEnableAdmin(context.getApplicationContext());
                } else {
                    Log.info(
                            "DalvavanViolationCheckReceiver",
                            "Device admin pop up is no longer needed, cancelSVCDeviceAdminCheckTask. ");
                    DeviceAdminCheckScheduler.cancelDeviceAdminCheck(context);
                }
            } catch (Exception e) {
                // Any exception from the admin checks is printed and swallowed, so onReceive still
                // returns normally.
                e.printStackTrace();
            }
        }
    }
}
