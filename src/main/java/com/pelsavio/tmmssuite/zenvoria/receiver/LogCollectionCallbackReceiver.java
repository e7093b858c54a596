/*
 * Handles the result broadcasts that BackendService.sendResultBroadcast sends back. Each received
 * callback bundle is reposted unchanged on the default EventBus for in-process subscribers. When
 * the bundle's what code is 36865, the code that goes with the upload-success action, the upload
 * token is also written to LogHistoryStore with the current time. onReceive stores the application
 * context in appContext before handleCallback runs, because saveToken needs that context to open
 * the store.
 */
package com.pelsavio.tmmssuite.zenvoria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;

import app.logdb.LogHistoryStore;

import zenvoria.TagUtil;

public class LogCollectionCallbackReceiver extends BroadcastReceiver {

    public static final String TAG = TagUtil.tagFor(LogCollectionCallbackReceiver.class);
    /**
     * Stays null until a broadcast with a non-null context and action arrives, so saveToken only
     * has a context once onReceive has run.
     */
    public Context appContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        // return if not valid
        if (context == null || intent == null || intent.getAction() == null)
            return;

        Log.info(TAG, "receive broadcast: " + intent.getAction());

        // The bundle is the one BackendService.sendResultBroadcast puts under this key; without it
        // nothing is posted or saved.
        Bundle bundle = intent.getBundleExtra("CALLBACK_BUNDLE_KEY");

        appContext = context.getApplicationContext();

        if (bundle == null) {
            Log.debug(TAG, "get callback data bundle is null");
            return;
        }

        // getInt returns 0 when the key is absent, and sendResultBroadcast leaves the key out when
        // what is 0, so both cases read as 0 here.
        int what = bundle.getInt("CALLBACK_BUNDLE_WHAT_KEY");
        String cb_result = bundle.getString("CALLBACK_BUNDLE_RESULT_KEY");

        Log.debug(TAG, "get action:" + intent.getAction() + ", what: " + what + ", result: " + cb_result);
        handleCallback(bundle, what);
    }

    public void handleCallback(Bundle b, int what) {

        // Post the callback bundle as an event
        EventBus.getDefault().post(b);

        // save token immediately after a successful upload
        if (what == 36865) {
            Log.debug(TAG, "save token to DB directly");
            // The timestamp is epoch milliseconds taken at the moment the broadcast is handled,
            // not when the upload finished.
            saveToken(b.getString("CALLBACK_BUNDLE_TOKEN_KEY"), new Date().getTime());
        }
    }

    public final void saveToken(String token, long timestamp) {
        try {
            LogHistoryStore storage = LogHistoryStore.getInstance(appContext);
            long rowChanged = storage.insertLog(token, timestamp);
            Log.debug(TAG, "Add row:" + rowChanged);

        } catch (Exception e) {
            // A storage failure is only printed, so the EventBus post above still counts as
            // handled.
            e.printStackTrace();
        }
    }
}
