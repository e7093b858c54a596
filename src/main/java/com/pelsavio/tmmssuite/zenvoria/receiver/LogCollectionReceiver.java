/*
 * Forwards three log-collection actions to BackendService by retargeting the received intent
 * itself, so its action and extras such as tCode reach the service unchanged. A start request is
 * forwarded only when tCode is non-empty. Stop and send-file requests are forwarded without
 * checks, and any other action is ignored. An IllegalStateException from startService, which
 * Android throws when a background app may not start a service, is logged instead of crashing the
 * receiver.
 */
package com.pelsavio.tmmssuite.zenvoria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.zenvoria.service.BackendService;

import zenvoria.TagUtil;

public class LogCollectionReceiver extends BroadcastReceiver {

    public static final String TAG = TagUtil.tagFor(LogCollectionReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // return if not valid
        if (context == null || intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();

        Log.info(TAG, "receive broadcast: " + intent.getAction());

        try {
            if (action.equals("com.pelsavio.tmmssuite.zenvoria.ACTION_START_COLLECT")) {

                // TextUtils.isEmpty treats both a missing extra (null) and "" as empty, so neither
                // starts the service.
                if (!TextUtils.isEmpty(intent.getStringExtra("tCode"))) {
                    // setClass turns the incoming intent into an explicit one for the service
                    // while keeping its action, which BackendService.handleIntent switches on.
                    intent.setClass(context, BackendService.class);
                    context.startService(intent);
                }

            } else if (action.equals("com.pelsavio.tmmssuite.zenvoria.ACTION_SEND_FILE_TO_CTIS")
                    || action.equals("com.pelsavio.tmmssuite.zenvoria.ACTION_STOP_COLLECT")) {

                intent.setClass(context, BackendService.class);
                context.startService(intent);
            }
        } catch (IllegalStateException e) {
            Log.error("Not allowed to start service BackendService");
        }
    }

}
