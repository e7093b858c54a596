/*
 * Asks the user to raise the device screen lock to the complexity the policy requires. On a legacy
 * OS, the static startIfPasswordWeak opens the system password screen directly. Otherwise it
 * launches this activity only when the current complexity falls short. The activity shows a hint
 * chosen by the required level, and its OK button opens the system password screen for that level.
 * Each resume rechecks the password and closes the activity once it is strong enough.
 */
package com.pelsavio.entsecurity.common.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseTitleActivity;
import com.pelsavio.unified.helpers.DeviceAdminHelper;
import com.pelsavio.unified.helpers.FirebaseTracker;

import app.settings2.DeviceAdminComponents;

import app.zenderen.AndroidUtils;

public class SystemPwdHintActivity extends BaseTitleActivity {

    /**
     * Requires API 29 because the button's intent carries EXTRA_PASSWORD_COMPLEXITY. For example,
     * a MEDIUM requirement shows set_system_pwd_medium and makes the button request MEDIUM.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public final void showPasswordHint() {
        final DeviceAdminHelper.PasswordComplexity requiredComplexity = DeviceAdminComponents.getPasswordComplexity();
        // finish() only schedules the close, so the hint is still built even when the password
        // already meets the requirement.
        finishIfPasswordSufficient();
        int resId;
        switch (requiredComplexity) {
            case LOW:
                resId = R.string.set_system_pwd_low;
                break;
            case MEDIUM:
                resId = R.string.set_system_pwd_medium;
                break;
            case HIGH:
                resId = R.string.set_system_pwd_high;
                break;
            // Any required level other than LOW, MEDIUM or HIGH leaves the hint text unset and the
            // OK button without a listener.
            default:
                return;
        }
        final Spannable sp = new SpannableString(getString(resId));
        // Indents every line after the first by 8 (converted with dpToSp), so wrapped lines of the
        // hint hang under the first one.
        sp.setSpan(
                new LeadingMarginSpan.Standard(0, AndroidUtils.dpToSp(this, 8.0F)),
                0, sp.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ((TextView) findViewById(R.id.tv_hint)).setText(sp);
        findViewById(R.id.btn_ok).setOnClickListener((v) -> {
            launchPasswordChange(requiredComplexity, v);
        });
    }

    private void launchPasswordChange(DeviceAdminHelper.PasswordComplexity complexity, View v) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passes the policy form of the required level so the system screen asks for at least that
        // complexity; the activity then finishes and the tap is logged.
        intent.putExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, DeviceAdminHelper.complexityToPolicyValue(complexity));
        startActivity(intent);
        finish();
        FirebaseTracker.logAction(FirebaseTracker.Action.EV_ChangePwd_Click);
    }

    public final void finishIfPasswordSufficient() {
        final DeviceAdminHelper.PasswordComplexity requiredComplexity = DeviceAdminComponents.getPasswordComplexity();
        // A higher ordinal counts as a stronger complexity, so the enum's declaration order sets
        // the ranking; an equal level counts as sufficient.
        if (DeviceAdminHelper.getPasswordComplexity2(getApplicationContext()).ordinal() >= requiredComplexity.ordinal()) {
            finish();
        }
    }

    /**
     * Opens the system password settings on a legacy OS; otherwise shows this hint
     * when the current password complexity is below the required one.
     *
     * @param context the context
     */
    public static void startIfPasswordWeak(Context context) {
        // A legacy OS gets the system screen with no complexity extra and never shows this hint.
        if (DeviceAdminHelper.isLegacyOs(context)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        final DeviceAdminHelper.PasswordComplexity requiredComplexity = DeviceAdminComponents.getPasswordComplexity();
        final DeviceAdminHelper.PasswordComplexity targetComplexity = DeviceAdminHelper.getPasswordComplexity2(context);
        Log.e("SetSystemPwdHintActivity", "password complexity, current: " + targetComplexity + ", needed: " + requiredComplexity);
        if (targetComplexity.ordinal() < requiredComplexity.ordinal()) {
            Intent intent = new Intent(context, SystemPwdHintActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_system_pwd);
        if (DeviceAdminHelper.isLegacyOs(this)) {
            finish();
            return;
        }
        showPasswordHint();
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on every resume, so returning from the system password screen with a strong
        // enough password closes the hint.
        finishIfPasswordSufficient();
    }
}
