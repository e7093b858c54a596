package app.upload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.unified.helpers.DeviceAdminHelper;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.receivers.XdrDeviceAdminReceiver;

import app.manager.ProfileManager;
import app.settings2.DeviceAdminComponents;
import com.pelsavio.dalvavan.server.mdm.DeviceInfoManager;
import violation.ViolationStatus;
import app.zenderen.GlobalState;
import protection.ProtectionModules;

/**
 * The device-management settings the policies and commands read and write, kept in the shared
 * preference store (most through DeviceAdminComponents), and the alarms for command polling and
 * log upload.
 */
public class DeviceSettings {
    private static final String TAG = "DeviceSettings";
    private static final String ALLOW_CONFIG_MDM = "POLICY_AllowConfigMdm";
    private static final int POLL_REQUEST = 176284;
    private static final int LOG_UPLOAD_REQUEST = 176285;

    public static String getEmail() {
        return PreferenceStore.getEmail();
    }

    public static boolean isAntitheftEnabled(Context context) {
        return DeviceAdminComponents.isAntiTheftEnabled();
    }

    /** Device admin granted and the terms of use accepted. */
    public static boolean isTermOfUseEnabled() {
        return DeviceAdminHelper.isAdminActive(GlobalState.getContext()) && PreferenceStore.isEulaAccepted();
    }

    /** The passcode can be checked from API 29 on, or below it through an active admin. */
    public static boolean isPasscodeCheckSupported() {
        Context context = GlobalState.getContext();
        return !DeviceAdminHelper.isLegacyOs(context) || DeviceAdminHelper.isAdminActive(context);
    }

    public static boolean isPasscodeEnabled(Context context) {
        return DeviceAdminComponents.isPasswordSetting();
    }

    public static void setPasscodeEnabled(Context context, boolean enabled) {
        DeviceAdminComponents.setPasswordSetting(enabled);
    }

    public static boolean isAllowConfigMdm() {
        return PreferenceStore.getBoolean(ALLOW_CONFIG_MDM, DeviceAdminComponents.getDefaultAllowConfigMdm());
    }

    public static void setAllowConfigMdm(boolean allowed) {
        PreferenceStore.putBoolean(ALLOW_CONFIG_MDM, allowed);
    }

    /** Web protection is left to the user when the policy allows local configuration. */
    public static boolean isWtpManagedLocally() {
        return PreferenceStore.getBoolean(ProtectionModules.Settings.ALLOW_CONFIG, DeviceAdminComponents.getDefaultAllowConfig());
    }

    public static int getCommandPollingInterval() {
        return DeviceAdminComponents.getCommandPollingInterval();
    }

    public static void setCommandPollingInterval(int interval) {
        DeviceAdminComponents.setCommandPollingInterval(interval);
    }

    public static int getLogCollectInterval() {
        return DeviceAdminComponents.getLogUploadInterval();
    }

    public static void setLogCollectInterval(int interval) {
        DeviceAdminComponents.setLogUploadInterval(interval);
    }

    public static void setSendVirusLog(boolean send) {
        DeviceAdminComponents.setSendLog(send);
    }

    public static void setSendWtpLog(boolean send) {
        DeviceAdminComponents.setSendWtpLog(send);
    }

    public static String getReceiverClassName() {
        return XdrDeviceAdminReceiver.class.getName();
    }

    public static void wipe() {
        DeviceAdminHelper.wipeDeviceData(GlobalState.getContext());
    }

    private static void scheduleRepeating(Context context, int requestCode, Class<?> receiver, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, receiver),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        if (interval > 0)
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    /** Polls the server every Command_Polling_Interval ms. */
    public static void scheduleCommandPolling(Context context) {
        Log.info(TAG, "scheduleCommandPolling: " + getCommandPollingInterval());
        scheduleRepeating(context, POLL_REQUEST, DalvavanServer.PollReceiver.class, getCommandPollingInterval());
    }

    public static void scheduleLogUpload(Context context) {
        Log.info(TAG, "scheduleLogUpload: " + getLogCollectInterval());
        scheduleRepeating(context, LOG_UPLOAD_REQUEST, LogUploadReceiver.class, getLogCollectInterval());
    }

    public static void cancelLogUpload(Context context) {
        scheduleRepeating(context, LOG_UPLOAD_REQUEST, LogUploadReceiver.class, 0);
    }

    /** The device's identity as the DeviceInformation command reports it. */
    public static void uploadDeviceInfo(Context context) {
        DeviceInfoManager m = DeviceInfoManager.get(context);
        Bundle info = new Bundle();
        info.putString("DeviceName", m.getDeviceName());
        info.putString("ModelName", m.getModelName());
        info.putString("OSVersion", m.getOSVersion());
        info.putString("AgentVersion", ProtectionModules.ScanEngine2.getAgentVersion());
        info.putString("PatternVersion", ProtectionModules.ScanEngine2.getPatternVersion());
        LogUploader.upload(context, "DeviceInfo", "LogUpload", info, null);
    }

    /** The installed packages with their version names. */
    public static void uploadAppInventory(Context context) {
        Bundle apps = new Bundle();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
            apps.putString(info.packageName, info.versionName == null ? "" : info.versionName);
        LogUploader.upload(context, "AppInventory", "LogUpload", apps, null);
    }

    /** The installed profiles and the current policy violations. */
    public static void uploadPolicyStatus(Context context) {
        Bundle status = new Bundle();
        Bundle profiles = new Bundle();
        for (String id : ProfileManager.getInstance(context).getInstalledProfileIds())
            profiles.putString(Integer.toString(profiles.size()), id);
        status.putBundle("InstalledProfiles", profiles);
        Bundle violations = new Bundle();
        for (Integer code : ViolationStatus.getViolations(context))
            violations.putInt(Integer.toString(violations.size()), code);
        status.putBundle("Violations", violations);
        LogUploader.upload(context, "PolicyStatus", "LogUpload", status, null);
    }

    /** Sends the log-related settings the server set (the log collection report). */
    public static void uploadSettings(Context context) {
        Bundle settings = new Bundle();
        settings.putBoolean("Send_Virus_Log", DeviceAdminComponents.isSendLog());
        settings.putBoolean("Send_WTP_Log", DeviceAdminComponents.isSendWtpLog());
        settings.putInt("Log_Collect_Interval", getLogCollectInterval());
        settings.putInt("Command_Polling_Interval", getCommandPollingInterval());
        LogUploader.upload(context, "Settings", "LogUpload", settings, null);
    }

    public static class LogUploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            uploadSettings(context);
        }
    }
}
