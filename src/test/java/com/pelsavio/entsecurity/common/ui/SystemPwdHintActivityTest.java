package com.pelsavio.entsecurity.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelsavio.entsecurity.R;
import com.pelsavio.unified.helpers.DeviceAdminHelper.PasswordComplexity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings2.DeviceAdminComponents;

/** A screen lock below the policy's complexity brings up the hint, whose OK asks the system for that complexity. */
@RunWith(RobolectricTestRunner.class)
public class SystemPwdHintActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DeviceAdminComponents.setPasswordComplexity(PasswordComplexity.NONE);
    }

    private void currentLock(int complexity) {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setPasswordComplexity(complexity);
    }

    @Test
    public void weakLockShowsTheHintAndOkAsksForTheRequiredComplexity() {
        DeviceAdminComponents.setPasswordComplexity(PasswordComplexity.MEDIUM);
        currentLock(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        SystemPwdHintActivity.startIfPasswordWeak(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        currentLock(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
        SystemPwdHintActivity.startIfPasswordWeak(app);
        Intent hint = shadowOf(app).getNextStartedActivity();
        assertEquals(SystemPwdHintActivity.class.getName(), hint.getComponent().getClassName());

        SystemPwdHintActivity activity = Robolectric.buildActivity(SystemPwdHintActivity.class, hint).setup().get();
        assertEquals(app.getString(R.string.set_system_pwd_medium),
                ((TextView) activity.findViewById(R.id.tv_hint)).getText().toString());
        activity.findViewById(R.id.btn_ok).performClick();
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, change.getAction());
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM,
                change.getIntExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, -1));
        assertTrue(activity.isFinishing());
    }
}
