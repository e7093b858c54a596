/*
 * Reacts to an accessibility status broadcast by logging the status carried in the intent beside
 * the one read from the service, then posting an accessibility-status event on the default
 * EventBus; without a valid license it does nothing.
 */
package com.pelsavio.entsecurity.common.wtp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.event.BaseEvent;

import org.greenrobot.eventbus.EventBus;

import agent.core.AppSettings;

public class A11yStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "A11yStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppSettings.sLicenseManager.isValid()) {
            return;
        }
        Log.warn(TAG, "A11y status changed, received status: " + intent.getBooleanExtra("EXTRA_STATUS", false));
        Log.warn(TAG, "A11y status changed, current status: " + TmA11yService.isAccessibilityEnabled(context));
        // The event carries no status value, so subscribers must query the current state
        // themselves.
        EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.ACTION_A11Y_STATUS));
    }
};
