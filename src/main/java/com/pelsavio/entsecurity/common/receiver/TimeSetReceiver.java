/*
 * Logs the action and asks TimeUtils for a time resync on every broadcast it receives, without
 * checking which action arrived.
 */
package com.pelsavio.entsecurity.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.unified.helpers.TimeUtils;

/*
 * 设备时间变化: 刷新设备状态
 */
public class TimeSetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.error("TimeSetReceiver", "onReceive: " + intent.getAction());
        TimeUtils.requestSync();
    }
}
