/*
 * Application entry point that sets up process-wide services at startup. In every process,
 * onCreate first prepares storage, logging, crash handling, Firebase, GlobalState and server
 * configuration and picks the unified agent, then returns early unless this is the main process.
 * The main process goes on to record version upgrades and start the scanner. When licensed or
 * managed, it also starts the main and job services; it then registers broadcast receivers, routes
 * Wi-Fi check alerts to the event bus and registers accessibility handlers. setUnifiedAgent and
 * onEnrollParamsReceived share AppSettings.sUnifiedAgent, which later steps of onCreate read.
 */
package com.pelsavio.entsecurity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.multidex.MultiDex;

import support2.SupportConfig;
import support2.CrashHandler;

import com.google.firebase.FirebaseApp;
import com.tencent.mmkv.MMKV;
import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.android.base.util.PackageListReceiver;
import com.pelsavio.coroutines.CoroutinesScopeSupportApplication;
import com.pelsavio.entsecurity.common.receiver.BatteryChangedReceiver;
import com.pelsavio.entsecurity.common.receiver.NetworkChangedReceiver;
import com.pelsavio.entsecurity.common.receiver.PkgChangeReceiver;
import com.pelsavio.entsecurity.common.receiver.TimeSetReceiver;
import com.pelsavio.entsecurity.common.scanner.ScanInitializer;
import com.pelsavio.entsecurity.common.service.JobScheduleService;
import com.pelsavio.entsecurity.common.service.MainService;
import com.pelsavio.entsecurity.common.vpn.VpnAppChangedReceiver;
import com.pelsavio.tmmssuite.database.EncryptKeyRepository;
import com.pelsavio.tmmssuite.scan.internal.belroto.GooglePlayAccessibility;
import com.pelsavio.tmmssuite.wtp.accessibility.BrowserAccessibility;
import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibility;
import com.pelsavio.tmmssuite.wtp.accessibility.IMBlockAccessibility;
import com.pelsavio.tmmssuite.wifisecurity.WifiCheckManager;
import com.pelsavio.unified.config.Const;
import com.pelsavio.unified.helpers.FcmTokenRegistrar;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.MdmHelper;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.StringHelper;
import com.pelsavio.unified.helpers.TimeUtils;

import jni.NativeLoader;

import event.model.WifiCheckEvent;
import kotlin.Unit;
import org.greenrobot.eventbus.EventBus;

import kvstore.StorageConfig;
import com.pelsavio.simplekv.StorageType;

import app.about.AppInfo;

import agent.core.AppSettings;

import app.support.BackgroundExecutor;
import app.support.NotificationHelper;

import app.storage.ScanFeatureManager;

import app.launch.ReferrerReceiver;

import support.LogCollectionController;

import app.token.TokenValidator;

import app.observer.SaaSAppImpl;

import app.zenderen.GlobalState;
import app.config2.BaseConfig;
import app.observer.MxdrServerConfig;
import app.zenderen.PackageUtil;

import app.dalvavan.DalvavanAppImpl;

public class XdrApp extends CoroutinesScopeSupportApplication {
    private static final String TAG = "XdrApp";

    private void loadLibrary(String libName) {
        // onCreate passes this method to MMKV as the native loader for its fallback start.
        NativeLoader.loadLibrary(this, libName);
    }

    /**
     * Calls EncryptKeyRepository.loadKeys(); onCreate submits it through
     * BackgroundExecutor.executeOnDiskIO rather than running it inline.
     */
    public static void clearEncryptKeys() {
        EncryptKeyRepository.getInstance().loadKeys();
    }
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files can load
        // before any other app code needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.info(TAG, "start XdrApp ...");
        // Set first because TokenValidator.init and the Wi-Fi callback below read it.
        AppInfo.appContext = getApplicationContext();
        long startTime = System.currentTimeMillis();

        try {
            MMKV.initialize(this);
        } catch (UnsatisfiedLinkError e) {
            // MMKV could not load its native library the default way, so it is retried with an
            // explicit files/mmkv root and loadLibrary as the loader.
            e.printStackTrace();
            final String rootDir = this.getFilesDir().getAbsolutePath() + "/mmkv";
            Log.warn(TAG, "mmkv root directory: " + rootDir);
            MMKV.initialize(this, rootDir, s -> loadLibrary(s));
        }
        StorageConfig.INSTANCE.init(this, StorageType.MMKV);

        LogCollectionController.registerReceivers(this, new SupportConfig());
        CrashHandler.getInstance(this);
        CrashHandler.zipLogsInBackground(this);

        Log.setMinLevel(2);
        FirebaseApp.initializeApp(this);
        FirebaseTracker.initContext(this);
        GlobalState.setContext(this);
        GlobalState.setAppKey(getPackageName());
        GlobalState.setUserId(PreferenceStore.getDeviceId());
        BaseConfig.getInstance().withListener(new MxdrServerConfig()).init(this);
        // Runs in every process, and before the upgrade and onAppStart calls below that
        // dereference AppSettings.sUnifiedAgent.
        setUnifiedAgent();
        ScanFeatureManager.init(this);

        BackgroundExecutor.executeOnDiskIO(XdrApp::clearEncryptKeys);

        // Secondary processes stop here after the shared setup, logging the elapsed milliseconds
        // just as the main path does at the end.
        if (!PackageUtil.isMainProcess(this)) {
            long endTime = System.currentTimeMillis();
            Log.info(TAG, "XdrApp started, cost " + (endTime - startTime));
            return;
        }

        ReferrerReceiver.startReferrerCheck(getApplicationContext());
        NotificationHelper.createChannels(getApplicationContext());

        // request time sync
        TimeUtils.requestSync();

        int lastVersion = PreferenceStore.getLastVersion();
        // A stored value of 0 or less only records 2001182. A different positive value, e.g.
        // 2001100, is first saved as the previous version and passed to onUpgrade(2001100,
        // 2001182). A stored value above 2001182 takes the same upgrade path.
        if (lastVersion != 2001182) {
            if (lastVersion > 0) {
                Log.info(TAG, "upgrade from " + lastVersion + " to " + 2001182);
                PreferenceStore.setPrevVersion(lastVersion);
                AppSettings.sUnifiedAgent.onUpgrade(lastVersion, 2001182);
            }
            PreferenceStore.setLastVersion(2001182);
        }

        // Scanner initialization is handed to the network-IO executor rather than run inline.
        BackgroundExecutor.executeOnNetworkIO(XdrApp.this::startScanner);

        if (AppSettings.sLicenseManager.isValid()
                || MdmHelper.getHasManagementPrivileges()) {
            // The isRunning check prevents a second start; the job service is started only
            // together with a fresh main-service start.
            if (!MainService.isRunning()) {
                MainService.start(this, "app init");
                JobScheduleService.startJobService(getApplicationContext());
            }
        }

        AppSettings.sUnifiedAgent.onAppStart();

        TokenValidator.init(AppInfo.appContext);

        registerReceivers();

        // A Wi-Fi check's alert becomes the Security tab's Wi-Fi event for the current network.
        WifiCheckManager.init(this, callback -> {
            EventBus.getDefault().post(new WifiCheckEvent(StringHelper.getWifiName(AppInfo.appContext), callback.isEncrypted(),
                    "cert_detect".equals(callback.getAlertSource()), "ssl_strip_detect".equals(callback.getAlertSource()),
                    "karma_detect".equals(callback.getAlertSource())));
            return Unit.INSTANCE;
        });

        // Registers each accessibility handler class with TmA11yService, then limits
        // IMAccessibility to the two package-name constants it defines.
        TmA11yService.registerChildClass(BrowserAccessibility.class);
        TmA11yService.registerChildClass(IMBlockAccessibility.class);
        TmA11yService.registerChildClass(IMAccessibility.class);
        TmA11yService.registerChildClass(GooglePlayAccessibility.class);
        IMAccessibility.setPkgNames(new String[]{IMAccessibility.PKG_NAME_WHATSAPP, IMAccessibility.PKG_NAME_FBMESSENGER});

        FcmTokenRegistrar.fetchToken(getApplicationContext(), false);

        long endTime = System.currentTimeMillis();
        Log.info(TAG, "XdrApp started, cost " + (endTime - startTime));
    }

    public static void onEnrollParamsReceived() {
        Log.info(TAG, "onReferrerSaved");

        // Once the license is valid, the current agent is kept and the referrer is not forwarded.
        if (AppSettings.sLicenseManager.isValid()) {
            Log.warn(TAG, "ignore onReferrerSaved since client has been enrolled");
            return;
        }

        // Re-reads the product code, so an agent for a code stored since startup replaces the
        // current one; onReferrerSaved then reaches whichever agent is current.
        if (XdrApp.setUnifiedAgent()) {
            Log.info(TAG, "setUnifiedAgent onReferrerSaved");
        }

        AppSettings.sUnifiedAgent.onReferrerSaved();
    }

    /**
     * Returns true only when a new agent was created and initialised. The same product code keeps
     * the current instance. Every code except DALVAVAN gets SaaSAppImpl. A null product code throws
     * from the switch.
     */
    public static boolean setUnifiedAgent() {
        Const.ProductCode productCode = PreferenceStore.getProductCode();
        Log.info(TAG, "setup " + productCode);

        // Compares enum identity; a null current agent always falls through to creating a new one.
        if (AppSettings.sUnifiedAgent != null
                && AppSettings.sUnifiedAgent.getProductCode() == productCode) {
            Log.warn(TAG, "ignore " + productCode + " since it is the current product");
            return false;
        }

        switch (productCode) {
            case DALVAVAN:
                AppSettings.sUnifiedAgent = new DalvavanAppImpl();
                break;
            default:
                AppSettings.sUnifiedAgent = new SaaSAppImpl();
                break;
        }

        // init runs only for a freshly created agent, never for the kept one.
        AppSettings.sUnifiedAgent.init();
        return true;
    }

    private void startScanner() {
        ScanInitializer.initialize(this);
    }

    //Register Receivers
    public final void registerReceivers() {

        //Setup Time-Set Receiver
        IntentFilter timeSetFilter = new IntentFilter();
        // Called only from the main-process path of onCreate; every receiver here is registered at
        // runtime through this Application.
        timeSetFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(new TimeSetReceiver(), timeSetFilter);

        IntentFilter networkChanged = new IntentFilter();
        networkChanged.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new NetworkChangedReceiver(), networkChanged);

        //Register Package Receivers
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Package broadcasts carry a package: URI, and a filter with no data scheme does not match
        // intents that have data, so this scheme is required.
        packageFilter.addDataScheme("package");
        // One filter serves three receivers, and each gets every package-added and package-removed
        // broadcast.
        registerReceiver(new PackageListReceiver(), packageFilter);
        registerReceiver(new PkgChangeReceiver(), packageFilter);
        registerReceiver(new VpnAppChangedReceiver(), packageFilter);

        // Register Battery Changed Receiver
        IntentFilter batteryFilter = new IntentFilter();
        // Battery-change broadcasts are sticky, so the receiver also gets the latest one right
        // after registration.
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(new BatteryChangedReceiver(), batteryFilter);
    }
}
