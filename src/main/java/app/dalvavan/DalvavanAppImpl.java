package app.dalvavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.dalvavan.internal.impl.DalvavanFcmHandler;
import com.pelsavio.dalvavan.server.remote.DalvavanServer;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.event.BaseEvent;

import org.greenrobot.eventbus.EventBus;

import agent.core.AgentInitializer;
import agent.core.AppSettings;
import listeners.DeviceAdminListener;
import scheduler.DeviceAdminCheckScheduler;
import app.manager.ProfileManager;
import app.upload.DeviceSettings;
import app.zenderen.GlobalState;
import app.core.AppPrefs;
import com.pelsavio.unified.helpers.PreferenceStore;
import model.AppCallbacks;
import scanconfig.EngineConfig;
import model.StatusProvider;

/**
 * The device-management product (DALVAVAN): its licence is the enrollment with the management
 * server, its policy comes from the installed profile, its push asks for a command poll.
 */
public class DalvavanAppImpl implements AppCallbacks, AgentInitializer {
    private static final String TAG = "DalvavanAppImpl";

    private WtpEventObserver wtpEventObserver;

    /** Valid while the device is enrolled with the management server. */
    static class Enrollment implements StatusProvider {
        private boolean enrolled() {
            return DalvavanServer.getInstance(GlobalState.getContext()).isEnrolled();
        }

        @Override public boolean isValid() { return enrolled(); }
        @Override public boolean isActive() { return enrolled(); }
        @Override public boolean isLicensed() { return enrolled(); }
        @Override public boolean isActivated() { return enrolled(); }
    }

    /**
     * The device-admin callbacks (XdrDeviceAdminReceiver): losing the admin starts the repeating
     * check that asks for it again (ViolationCheckReceiver), getting it back ends the check.
     */
    static class AdminWatcher implements DeviceAdminListener {
        @Override public CharSequence onDisableRequested(Context context, Intent intent) { return null; }
        @Override public void onDisabled(Context context, Intent intent) { DeviceAdminCheckScheduler.scheduleDeviceAdminCheck(context); }
        @Override public void onEnabled(Context context, Intent intent) { DeviceAdminCheckScheduler.cancelDeviceAdminCheck(context); }
        @Override public void onPasswordExpiring(Context context, Intent intent) { }
    }

    private Context context() {
        return GlobalState.getContext();
    }

    @Override
    public Const.ProductCode getProductCode() {
        return Const.ProductCode.DALVAVAN;
    }

    @Override
    public void init() {
        AgentInitializer.Installer.install(this, new DalvavanPolicyConfig(context()), new Enrollment(),
                new DalvavanFcmHandler(), null);
        AppSettings.setDeviceAdminListener(new AdminWatcher());
    }

    @Override
    public String getPackageName() {
        return "com.pelsavio.tmmssuite.dalvavan";
    }

    @Override
    public EngineConfig getEngineConfig() {
        return new EngineConfig(PreferenceStore.getDeviceId(), AppPrefs.getPatternServer());
    }

    @Override
    public void onAppStart() {
        if (DalvavanServer.getInstance(context()).isEnrolled()) {
            DeviceSettings.scheduleCommandPolling(context());
            DalvavanServer.getInstance(context()).pollAsync();
        }
    }

    @Override
    public void onReferrerSaved() {
        Log.info(TAG, "onReferrerSaved");
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        Log.info(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
    }

    @Override
    public void onEvent(BaseEvent event) {
        Log.info(TAG, "onEvent " + event);
    }

    @Override
    public void onJobRun(int jobId, int jobSubId) {
        if (DalvavanServer.getInstance(context()).isEnrolled())
            DalvavanServer.getInstance(context()).pollAsync();
    }

    @Override
    public synchronized void start() {
        if (wtpEventObserver == null)
            wtpEventObserver = new WtpEventObserver(context());
        if (!EventBus.getDefault().isRegistered(wtpEventObserver))
            EventBus.getDefault().register(wtpEventObserver);
        DeviceSettings.scheduleCommandPolling(context());
        DeviceSettings.scheduleLogUpload(context());
    }

    @Override
    public synchronized void stop() {
        if (wtpEventObserver != null && EventBus.getDefault().isRegistered(wtpEventObserver))
            EventBus.getDefault().unregister(wtpEventObserver);
        DeviceSettings.cancelLogUpload(context());
    }

    /** The device admin must be given up before the package can be removed. */
    @Override
    public void uninstall(Activity activity) {
        ProfileManager pm = ProfileManager.getInstance(activity);
        if (pm.isDeviceAdminActive())
            pm.removeDeviceAdmin();
        activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName())));
    }

    @Override
    public void openPolicy(Context context) {
        Intent intent = new Intent().setClassName(context, "com.pelsavio.entsecurity.dalvavan.ui.PolicyActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
