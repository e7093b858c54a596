package com.pelsavio.entsecurity.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.event.BaseEvent;

import org.greenrobot.eventbus.EventBus;

import event.model.PayloadEvent;

/**
 * Package added/removed (registered by XdrApp): posts ACTION_APP_INSTALLED / ACTION_APP_REMOVED
 * with the package name, which the security tab and the trusted-app screens consume.
 */
public class PkgChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null || intent.getData() == null) {
            return;
        }
        String packageName = intent.getData().getSchemeSpecificPart();
        // The removal half of an update is followed by an add; it is not an uninstall.
        if (packageName == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        Log.info("PkgChangeReceiver", intent.getAction() + " " + packageName);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            EventBus.getDefault().post(
                    new PayloadEvent(packageName, BaseEvent.EventType.ACTION_APP_INSTALLED));
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            EventBus.getDefault().post(
                    new PayloadEvent(packageName, BaseEvent.EventType.ACTION_APP_REMOVED));
        }
    }
}
