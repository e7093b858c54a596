/*
 * On battery-changed broadcasts, starts a full scan that was held back after a pattern update,
 * once the charge is high enough. It acts only when the license is valid, the delayed flag is set
 * and MainService is running. The flag is cleared once the scanner is confirmed not to be
 * updating, so later broadcasts do nothing.
 */
package com.pelsavio.entsecurity.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.service.MainService;

import agent.core.AppSettings;
import com.pelsavio.tmmssuite.scan.internal.ScanSettings;

/**
 * 电力状态检测
 */
public class BatteryChangedReceiver extends BroadcastReceiver {

    /**
     * @param level: 0
     * @param max:   100
     * @return 0-100
     */
    public final int getBatteryPercent(int level, int max) {
        // Scales level to a percentage of max; e.g. level 45 with max 90 gives 50. A max of 0
        // (missing extra) treats level as a percentage already. The loop divides by 10 until the
        // value is at most 100, so 250 becomes 25.
        int percent;
        if (max != 0) {
            percent = (int) (level * 100.0f / max);
        } else {
            percent = (int) ((level * 100.0f) / 100);
        }
        while (percent > 100) {
            percent /= 10;
        }
        return percent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null
                || !AppSettings.sLicenseManager.isValid()) { //未激活
            return;
        }
        if (!intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            return;
        }
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int battery = getBatteryPercent(level, scale);
        if (ScanSettings.isScanDelayedAfterPatternUpdate() && AppSettings.sLicenseManager.isValid() //满足扫描条件
                && MainService.isRunning()) { //Service正常运行
            //电量充足才需要扫描：当前电量≧50%||（充电状态并且>=30%）
            if (battery < 50 && !(plugged > 0 && battery >= 30)) {
                return;
            }
            try {
                //正在扫描中
                if (ScanManager.getScanner().isUpdating()) {
                    // Returning here leaves the delayed flag set, so a later broadcast tries
                    // again.
                    return;
                }
                //电量充足时恢复全盘扫描
                if (!ScanManager.isScanRunning()) {
                    ScanManager.startScan("battery enough");
                }
                // The flag is cleared whether this call started the scan or a scan was already
                // running.
                ScanSettings.setScanDelayedAfterPatternUpdate(false);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }
}
