/*
 * Applies the general agent policy bundle: whether local configuration and MDM configuration are
 * allowed, real-time scanning, log collection, command polling and scheduled updates. install
 * calls parsePayload, which runs the apply steps in a fixed order, each writing bundle values to
 * DeviceSettings or ProtectionModules.settings and mirroring them in public fields. applyConfig
 * must run first because applyRealtimeScan and applyScheduleUpdate read the allowConfig it sets;
 * when it is true they skip the bundle's values and local settings stay. Interval changes
 * reschedule the related task only when the new value differs from the stored one.
 */
package app.policy;

import android.content.Context;
import android.os.Bundle;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.foundation.Error;

import app.settings2.DeviceAdminComponents;
import protection.ProtectionModules;
import app.upload.DeviceSettings;

public class DalvavanPolicy implements PolicyHandler{
    public final Context context;
    public boolean realtimeScan = false;
    public boolean scheduleUpdate = false;
    public boolean sendVirusLog = false;
    public boolean sendWtpLog = false;
    public  boolean allowConfig = false ;
    public boolean allowConfigMdm = false;
    /**
     * In milliseconds: 1800000 is 30 minutes.
     */
    public  int     logCollectInterval = 1800000;
    public int     scheduleUpdateInterval = 86400000; // 24 hours
    public int     commandPollingInterval = 24*60*60*1000;// 24 hours

    public DalvavanPolicy(Context context){
        // Keeps the application context rather than the caller's, so the policy does not hold on
        // to a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    @Override
    public Bundle uninstall(Bundle args) throws Error {
        return null;
    }

    @Override
    public Bundle install(Bundle args) throws Error {
        Log.info(TAG, "Install Policy-- begin!!!");
        parsePayload(args);
        return null;
    }

    public void applyMdmConfig(Bundle bundle) {
        // An absent key falls back to DeviceAdminComponents' default; when the result is false,
        // anti-theft is switched on.
        allowConfigMdm = bundle.getBoolean("Allow_Config_MDM_Settings", DeviceAdminComponents.getDefaultAllowConfigMdm());
        Log.info(TAG, "Allow_Config_MDM_Settings=" + allowConfigMdm);
        DeviceSettings.setAllowConfigMdm(allowConfigMdm);
        if (allowConfigMdm == false) {
            Log.info(TAG, "Enable antitheft setting because user is denied MDM config");
            DeviceAdminComponents.setAntiTheftEnabled(true);
        }
    }

    public void applyConfig(Bundle bundle){
        allowConfig = bundle.getBoolean("Allow_Config_Settings",DeviceAdminComponents.getDefaultAllowConfig());
        Log.info(TAG, "Allow_Config_Settings=" + allowConfig);
        ProtectionModules.settings.setAllowConfig(allowConfig);
    }

    public void applyCommandPolling(Bundle bundle){
        // Bundle.getInt with no default gives 0 for a missing key. The old interval is read before
        // the new one is saved so the two can be compared, e.g. stored 86400000 and payload
        // 3600000 differ, so polling is rescheduled; an equal value leaves the task alone.
        commandPollingInterval = bundle.getInt("Command_Polling_Interval");
        int interval = DeviceSettings.getCommandPollingInterval();
        DeviceSettings.setCommandPollingInterval(commandPollingInterval);
        Log.info(TAG, "Command_Polling_Interval=" + commandPollingInterval);
        if (commandPollingInterval != interval) {
            Log.info(TAG, "Last_Log_Collect_Interval=" + interval + ", setSVCCommandPollingTask");
            DeviceSettings.scheduleCommandPolling(context);
        }
    }

    public void applyLogCollect(Bundle bundle){
        // Missing keys give 0 and false. When the interval changed, the upload task is cancelled
        // and then scheduled again so it picks up the new interval.
        logCollectInterval = bundle.getInt("Log_Collect_Interval");
        int interval = DeviceSettings.getLogCollectInterval();
        sendVirusLog = bundle.getBoolean("Send_Virus_Log");
        DeviceSettings.setLogCollectInterval(logCollectInterval);
        DeviceSettings.setSendVirusLog(sendVirusLog);
        sendWtpLog = bundle.getBoolean("Send_WTP_Log");
        DeviceSettings.setSendWtpLog(sendWtpLog);
        Log.info(TAG, "Log_Collect_Interval=" + logCollectInterval
                + "\nSend_Virus_Log=" + sendVirusLog
                + "\nSend_WTP_Log=" + sendWtpLog);

        if (logCollectInterval != interval) {
            Log.info(TAG, "Last_Log_Collect_Interval=" + interval + ", reset LogUploadTask");
            DeviceSettings.cancelLogUpload(context);
            DeviceSettings.scheduleLogUpload(context);
        }
    }

    public void applyRealtimeScan(Bundle bundle){
        if (!allowConfig) {
            // A missing key gives false, which turns real-time scanning off.
            realtimeScan = bundle.getBoolean("Enable_Realtime_Scan");
            ProtectionModules.settings.setRealtimeScanEnabled(realtimeScan);
            Log.info(TAG, "Enable_Realtime_Scan=" + realtimeScan);
        }
    }

    public void applyScheduleUpdate(Bundle bundle){
        if (!allowConfig) {
            scheduleUpdate = bundle.getBoolean("Enable_Schedule_Update");
            ProtectionModules.settings.setScheduleUpdateEnabled(scheduleUpdate);
            scheduleUpdateInterval = bundle.getInt("Schedule_Update_Interval");
            // Milliseconds to whole days, truncated and at least 1: 172800000 gives 2, while
            // 43200000 gives 0 and becomes 1.
            int updateDays = scheduleUpdateInterval / (24 * 3600 * 1000);
            updateDays = updateDays > 0? updateDays : 1;
            ProtectionModules.settings.setScheduleUpdateDays(updateDays);
        }
        // Logged even when allowConfig skipped the block, in which case it shows the fields'
        // earlier values.
        Log.info(TAG, "Enable_Schedule_Update=" + scheduleUpdate
                + "\nSchedule_Update_Interval=" + scheduleUpdateInterval);
    }

    public void parsePayload(Bundle args) throws Error{
        Log.info(TAG, "parsePayload --- Begin!!!");

        // Order matters: the allowConfig set here gates the real-time scan and schedule update
        // steps below.
        applyConfig(args);
        applyMdmConfig(args);
        applyRealtimeScan(args);
        applyLogCollect(args);
        applyCommandPolling(args);
        applyScheduleUpdate(args);
    }

    private static final String TAG = "DalvavanPolicy";
}
