/*
 * Runs an Android service that turns an INI tunnel configuration into one ZtnpConnService start
 * command per connection. The "common" section becomes a shared ProfileSnapshot, and every other
 * section becomes an AppConfig, each sent in serialized bundles. Clients reach it through
 * ServiceBinder. The binder registers the device, fetches app info, writes the INI text to
 * ztnp_config.ini in the files directory, and then calls the static startService, whose intent
 * extras arrive in onStartCommand. mServices records the section names already handed over and is
 * locked on itself. mService holds the bound ZtnpConnService and is written under mServiceLock.
 * Failures go back to the caller as integer codes through RemoteCallback.
 */
package com.pelsavio.ztnpClient;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.pelsavio.tmws.android.agent.ConfigUtils;
import com.pelsavio.tmws.android.agent.model.AppInfoResponse;
import com.pelsavio.tmws.android.agent.model.AppListError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.api.ZtnaDataSource;
import app.api.ZtnaRepository;
import app.context.AppContextHolder;
import app.context.IpAddressMapper;
import app.context.PrefsStore;
import app.ipc.RemoteCallback;
import app.ipc.RemoteZtnpServiceStub;

import com.elvishew.xlog.XLog;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;

import retrofit2.HttpException;

/**
 * Manages the ztnp connection services.
 */
public class ZtnpConnManageService extends Service {
    private final String TAG = "ZTSA_" + ZtnpConnManageService.class.getSimpleName();
    /**
     * Static, so the last startService call decides where every instance sends notifications; each
     * use is null-checked and a null value silently skips the notification.
     */
    public static RemoteCallback serviceCallback;
    /**
     * Intent extra keys written by startService and read back by onStartCommand; both sides must
     * use the same constants.
     */
    private final static String KEY_CONFIG_PATH = "KEY_CONFIG_PATH";
    private final static String KEY_USERID = "KEY_USER_ID";
    private final static String KEY_DEVICEID = "KEY_DEVICE_ID";
    private final static String KEY_TOKEN = "KEY_TOKEN";
    private final static String KEY_COMPANYID = "KEY_COMPANY_ID";
    /**
     * Non-null once bindService has connected; onStartCommand treats a non-null value as "already
     * running" and answers success without reading the config again.
     */
    public ZtnpConnService mService;
    private final Object mServiceLock = new Object();
    /**
     * Names of non-common INI sections already passed to ZtnpConnService; it sizes the
     * last-connection flag, lets the poller spot new sections, and is cleared in onDestroy.
     */
    private final Set<String> mServices = new HashSet<>();

    // 定期获取appinfo，检查是否有新的服务需要加载
    private Handler scheduleTaskHandler;
    /**
     * Polls app info for the stored user and device, and on success reposts itself on
     * scheduleTaskHandler; the error path does not repost it.
     */
    public Runnable moniter = new Runnable() {
        @SuppressLint("CheckResult")
        @Override
        public final void run() {
            (new ZtnaRepository()).fetchAppInfo(ConfigUtils.getUserId(), ConfigUtils.getTmZtsaDeviceid()).subscribe((response) -> {
                handleAppInfo(response);
            }, (throwable) -> {
                handleAppInfoError(throwable);
            });
        }

        // Parses the INI text in the response into a section-name map and looks for the first name
        // not yet in mServices; it only detects new sections and loads none of them. Example:
        // mServices {a, b} and sections {a, b, c} give isMoreIps true at "c".
        private void handleAppInfo(AppInfoResponse response) throws Throwable {
            XLog.tag(TAG).d("get appinfo");
            // 依次检测新的ini中的所有服务是否在mServices中
            Ini ini = new Ini(new ByteArrayInputStream(response.tunnel_info.ztnp_client_ini.getBytes(StandardCharsets.UTF_8)));
            Map<String, AppConfig> cfgs = ZtnpClientHelper.parseServerConfigs(ini);
            Boolean isMoreIps = Boolean.FALSE;
            final Set<String> services = mServices;
            synchronized (services) {
                Iterator<String> iterator = cfgs.keySet().iterator();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    XLog.tag(TAG).v("check service:%s", key);
                    if (!mServices.contains(key)) {
                        isMoreIps = Boolean.TRUE;
                        XLog.tag(TAG).v("service:%s need to load", key);
                        break;
                    }
                }
            }
            // Example: 10 * 60 * 1000 = 600000 ms after a new section is seen, otherwise 2 * 60 *
            // 1000 = 120000 ms; the cast makes the product a long.
            if (isMoreIps) {
                // 延迟10分钟再进行下次获取ini查询
                scheduleTaskHandler.postDelayed(moniter, (long) 10 * 60 * 1000);
            } else {
                // 延迟2分钟再进行下次获取ini查询
                scheduleTaskHandler.postDelayed(moniter, (long) 2 * 60 * 1000);
            }
        }

        // Maps a failed fetch to a state code: HTTP 404 passes on the error_code from the JSON
        // error body, while any other HTTP status or non-HTTP throwable sends 40403.
        private void handleAppInfoError(Throwable throwable) throws Throwable {
            XLog.tag(TAG).e("retrieve appinfo fail: " + throwable.getMessage());
            if (throwable instanceof HttpException) {
                int code = ((HttpException) throwable).code();
                // The error body is parsed for every HttpException, before the status code is
                // checked.
                AppListError error = (new Gson()).fromJson(((HttpException) throwable).response().errorBody().charStream(), AppListError.class);
                if (code == 404) {
                    XLog.tag(TAG).e("get app list error: " + error.getMessage());
                    if (ZtnpConnManageService.serviceCallback != null) {
                        ZtnpConnManageService.serviceCallback.onStateChange(error.getError_code());
                    }
                } else {
                    XLog.tag(TAG).e("get app list none 404 error");
                    if (ZtnpConnManageService.serviceCallback != null) {
                        ZtnpConnManageService.serviceCallback.onStateChange(40403);
                    }
                }
            } else {
                XLog.tag(TAG).e("get app list unkown error");
                if (ZtnpConnManageService.serviceCallback != null) {
                    ZtnpConnManageService.serviceCallback.onStateChange(40403);
                }
            }

        }
    };

    /**
     * Bound at the end of a successful onStartCommand and unbound in onDestroy.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            // 建立服务链接
            final Object obj = mServiceLock;
            synchronized (obj) {
                // The cast holds only for the LocalBinder returned by an in-process
                // ZtnpConnService; any other binder throws ClassCastException.
                mService = ((ZtnpConnService.LocalBinder)service).getService$app_aarch64Release();
            }

            XLog.tag(TAG).d("ztnp conn service connected");
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // 解除服务链接
            final Object obj = mServiceLock;
            synchronized (obj) {
                // Clearing it lets the next onStartCommand parse the config and start the
                // connections again.
                mService = null;
            }

            XLog.tag(TAG).d("ztnp conn service disconnected");
        }
    };

    /**
     * Entry point for callers. configFile is a name resolved under getFilesDir() in
     * onStartCommand. The callback is stored here and in ZtnpConnService.remoteCallback before the
     * start, so both are set when the command runs. If Context.startService throws (for example
     * IllegalStateException when the app may not start services in the background), the callback
     * gets onStartFail(402).
     */
    @Keep
    public static void startService(Context context, String configFile, String companyId, String userId, String deviceId, String token, RemoteCallback callback) {
        Intent intent = new Intent(context,  ZtnpConnManageService.class);
        intent.putExtra(KEY_CONFIG_PATH, configFile);
        intent.putExtra(KEY_USERID, userId);
        intent.putExtra(KEY_DEVICEID, deviceId);
        intent.putExtra(KEY_TOKEN, token);
        intent.putExtra(KEY_COMPANYID, companyId);
        serviceCallback = callback;
        ZtnpConnService.remoteCallback = callback;
        ComponentName className = null;
        try {
            className = context.startService(intent);
            XLog.d(className);
        } catch (Exception e) {
            XLog.nt().e("start ztnp service error: " + e.getMessage());
            if (callback != null) {
                try {
                    callback.onStartFail(402);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * Starts connections from INI text rather than a file. It skips sections already in mServices,
     * so only new ones are sent. It reports config problems with onStateChange instead of
     * onStartFail, and returns -1 on a caught failure and 0 otherwise.
     */
    private int startServiceEx(Context context, String cfg, String companyId, String userId, String deviceId, String token) {
        try {
            Ini ini = new Ini(new ByteArrayInputStream(cfg.getBytes(StandardCharsets.UTF_8)));
            Profile.Section cfg2 = ini.get("common");
            Intent newIntent = new Intent(context,  ZtnpConnService.class);
            newIntent.setAction("start");
            ProfileSnapshot.ProfileSnapshotBuilder builder = new ProfileSnapshot.ProfileSnapshotBuilder();
            builder.gatewayFqdn = cfg2.get("controller_fqdn");
            builder.gatewayId = cfg2.get("connector_tun_ip");
            builder.accessToken = token;
            builder.deviceId = deviceId;
            // Fixed certificate file name, used in both start paths.
            builder.tlsFingerprint = "ztnp_online_crt.p12"; // 固定值
            builder.extra = "<cert-password>";
            builder.sniByForwarder = cfg2.get("tun_ip");
            builder.profileId = userId;
            builder.accessKey = "1.2.0.0000";
            ProfileSnapshot commonCfg = new ProfileSnapshot(builder);
            // 添加公共的数据
            Bundle commonData = new Bundle();
            commonData.putSerializable("KEY_COMMON_CFG", commonCfg);
            newIntent.putExtra("KEY_COMMON_BUNDLE", commonData);
            // Number of sections minus the common one. Example: sections common, a and b give 2.
            newIntent.putExtra("KEY_SERVICE_NUM", ini.keySet().size() - 1);
            Set<String> iniKeys = ini.keySet();
            for (String str : iniKeys) {
                if (str.equals("common")) {
                    continue;
                }
                Set<String> servicesList = mServices;
                synchronized (servicesList) {
                    if (mServices.contains(str)) {
                        continue;
                    }
                }
                Profile.Section cfg1 = ini.get(str);
                AppConfig.AppConfigBuilder init = new AppConfig.AppConfigBuilder();
                init.teamId = str;
                init.localIp = cfg1.get("type");
                init.appKey = cfg1.get("ztnps_token");
                init.maxConcurrent = Integer.valueOf(cfg1.get("ztnps_port"));
                init.appId = cfg1.get("ztnps_addr");
                init.logSwitch = cfg1.get("sk");
                init.teamKey = cfg1.get("server_name");
                AppConfig visitorCfg = new AppConfig(init);
                Bundle visitorData = new Bundle();
                visitorData.putSerializable(str, visitorCfg);
                // The same intent is reused for each section; the extras are overwritten each
                // pass, and each startService call carries the values set at that moment.
                newIntent.putExtra("KEY_CONN_NAME", str);
                newIntent.putExtra("KEY_VISITOR_BUNDLE", visitorData);
                startService(newIntent);
                servicesList = mServices;
                synchronized (servicesList) {
                    mServices.add(str);
                    if (mServices.size() == ini.keySet().size() - 1) {
                        newIntent.putExtra("KEY_SERVICE_LAST_FLAG", 1);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            if (ZtnpConnManageService.serviceCallback != null) {
                try {
                    ZtnpConnManageService.serviceCallback.onStateChange(ZtnpServiceCallback.ERROR_CODE_INIT_CONFIG_NOT_FOUND);
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }

            return -1;
        } catch (InvalidFileFormatException e) {
            e.printStackTrace();
            if (ZtnpConnManageService.serviceCallback != null) {
                try {
                    ZtnpConnManageService.serviceCallback.onStateChange(ZtnpServiceCallback.ERROR_CODE_INIT_CONFIG_NOT_VALID);
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }
            XLog.e("ini config file format not valid");
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            if (ZtnpConnManageService.serviceCallback != null) {
                try {
                    ZtnpConnManageService.serviceCallback.onStateChange(ZtnpServiceCallback.ERROR_CODE_INIT_CONFIG_READ_FAIL);
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }
            XLog.e("ini config file read fail");
            return -1;
        }

        return 0;
    }

    /**
     * Sends a "stop" action to ZtnpConnService through startService, then stops this service,
     * whose onDestroy unbinds and clears mServices.
     */
    public static void stopService(Context context) {
        Intent intent =  new Intent(context,  ZtnpConnService.class);
        intent.setAction("stop");
        context.startService(intent);
        Intent intent2 =  new Intent(context,  ZtnpConnManageService.class);
        context.stopService(intent2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get ServiceBinder, whose methods finish by calling the static startService.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        XLog.tag(TAG).d("ConnManager service create");

        // The prefix tables are prepared once per service creation, before any start command is
        // handled.
        IpAddressMapper.initPrefixTables();
        IpAddressMapper.snapshotPrefixTables(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unbindService throws IllegalArgumentException when no binding was made, for example
            // when config parsing failed before bindService; that exception is caught here.
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (mServices) {
            mServices.clear();
        }
        XLog.tag(TAG).d("connManager service die out");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.tag(TAG).d("connManeger service start: " + intent);
        // Android passes a null intent only when it restarts a sticky service; every return in
        // this method is START_NOT_STICKY.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }

        // While bound, a new config file (for example one written by refreshAppInfo) is not
        // parsed; the caller just gets onStartSuccess with an empty group.
        if (mService != null) {
            XLog.tag(TAG).d("ztnpconnService exist, no need to start");
            if (ZtnpConnManageService.serviceCallback != null) {
                try {
                    ZtnpConnManageService.serviceCallback.onStartSuccess("");
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }
            return Service.START_NOT_STICKY;
        }

        String cfgPath = intent.getStringExtra(KEY_CONFIG_PATH);
        String userId = intent.getStringExtra(KEY_USERID);
        String deviceId = intent.getStringExtra(KEY_DEVICEID);
        String token = intent.getStringExtra(KEY_TOKEN);
        String companyid = intent.getStringExtra(KEY_COMPANYID);
        try {
            // A relative name such as "ztnp_config.ini" resolves to getFilesDir()/ztnp_config.ini;
            // a missing file lands in the FileNotFoundException branch.
            FileInputStream input = new FileInputStream(new File(this.getFilesDir(), cfgPath));
            Ini ini = new Ini(input);
            // If there is no "common" section, cfg is null, and the NullPointerException on the
            // next read is reported as an invalid config.
            Profile.Section cfg = ini.get("common");
            // The incoming intent is retargeted and reused, so it still carries the original KEY_*
            // extras, including the token, to ZtnpConnService.
            intent.setClass(this,  ZtnpConnService.class);
            intent.setAction("start");
            ProfileSnapshot.ProfileSnapshotBuilder builder = new ProfileSnapshot.ProfileSnapshotBuilder();
            builder.gatewayFqdn = cfg.get("controller_fqdn");
            builder.gatewayId = cfg.get("connector_tun_ip");
            builder.accessToken = token;
            builder.deviceId = deviceId;
            builder.tlsFingerprint = "ztnp_online_crt.p12"; // 固定值
            builder.sniByForwarder = cfg.get("tun_ip");
            builder.profileId = userId;
            // realmId is filled only on this path; startServiceEx leaves it unset.
            builder.realmId = companyid;
            builder.accessKey = "1.2.0.0000";
            ProfileSnapshot commonCfg = new ProfileSnapshot(builder);
            // The tunnel IP is reported and stored before any connection is started.
            if (serviceCallback != null) {  // 通过callback通知tun ip
                try {
                    serviceCallback.onTunIpUpdate((commonCfg.sniByForwarder));
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }
            ConfigUtils.setTmZtnpTunIp(commonCfg.sniByForwarder);
            ZtnpClientHelper.updateAppInfo(commonCfg, serviceCallback, true);
            // 添加公共的数据
            Bundle commonData = new Bundle();
            commonData.putSerializable("KEY_COMMON_CFG", commonCfg);
            intent.putExtra("KEY_COMMON_BUNDLE", commonData);
            intent.putExtra("KEY_SERVICE_NUM", ini.keySet().size() - 1);
            Set<String> iniKeys = ini.keySet();
            for (String str : iniKeys) {
                if (str.equals("common")) {
                    continue;
                }
                Profile.Section cfg1 = ini.get(str);
                // Requests the agent certificate for this section's region before its config is
                // built.
                ZtnpClientHelper.requestAgentCert(commonCfg, cfg1.get("ztnps_region"), serviceCallback);
                AppConfig.AppConfigBuilder init = new AppConfig.AppConfigBuilder();
                init.teamId = str;
                init.localIp = cfg1.get("type");
                init.appKey = cfg1.get("ztnps_token");
                // A missing ztnps_port throws NumberFormatException, which is reported below as
                // an invalid config.
                init.maxConcurrent = Integer.valueOf(cfg1.get("ztnps_port"));
                init.appId = cfg1.get("ztnps_addr");
                // dnsUrl is filled only on this path.
                init.dnsUrl = cfg1.get("ztnps_region");
                init.logSwitch = cfg1.get("sk");
                init.teamKey = cfg1.get("server_name");
                AppConfig visitorCfg = new AppConfig(init);
                // 添加子连接的数据
                Bundle visitorData = new Bundle();
                visitorData.putSerializable(str, visitorCfg);
                intent.putExtra("KEY_CONN_NAME", str);
                intent.putExtra("KEY_VISITOR_BUNDLE", visitorData);

                // 把服务名称加入到服务名称的列表中
                final Set<String> servicesList = mServices;
                // The name is added before startService so the size check counts this section.
                // Example: for common, a and b, the size is 1 after a (no flag) and 2 after b, so
                // b's command carries KEY_SERVICE_LAST_FLAG = 1. Once set, the flag stays on the
                // reused intent.
                synchronized (servicesList) {
                    mServices.add(str);
                    if (mServices.size() == ini.keySet().size() - 1) {
                        intent.putExtra("KEY_SERVICE_LAST_FLAG", 1);
                    }
                }

                // Each section goes out as its own start command, carrying one visitor bundle.
                startService(intent);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (ZtnpConnManageService.serviceCallback != null) {
                try {
                    ZtnpConnManageService.serviceCallback.onStartFail(ZtnpServiceCallback.ERROR_CODE_INIT_CONFIG_NOT_FOUND);
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }
            XLog.nt().nb().e("ini config file not found");
            return Service.START_NOT_STICKY;
        } catch (InvalidFileFormatException e) {
            e.printStackTrace();
            if (ZtnpConnManageService.serviceCallback != null) {
                try {
                    ZtnpConnManageService.serviceCallback.onStartFail(ZtnpServiceCallback.ERROR_CODE_INIT_CONFIG_NOT_VALID);
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }
            XLog.nt().nb().e("ini config file format not valid");
            return Service.START_NOT_STICKY;
        } catch (IOException e) {
            e.printStackTrace();
            if (ZtnpConnManageService.serviceCallback != null) {
                try {
                    ZtnpConnManageService.serviceCallback.onStartFail(ZtnpServiceCallback.ERROR_CODE_INIT_CONFIG_READ_FAIL);
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }
            XLog.nt().nb().e("ini config file read fail");
            return Service.START_NOT_STICKY;
        } catch (NullPointerException | NumberFormatException e) {
            e.printStackTrace();
            if (ZtnpConnManageService.serviceCallback != null) {
                try {
                    ZtnpConnManageService.serviceCallback.onStartFail(ZtnpServiceCallback.ERROR_CODE_INIT_CONFIG_NOT_VALID);
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }
            XLog.nt().nb().e("ini config file format not valid");
            return Service.START_NOT_STICKY;
        }

        // Binding happens only after every section was sent without an exception. When it
        // connects, mService is set and later commands take the early-success path.
        bindService(new Intent(this, ZtnpConnService.class), mServiceConnection,  Context.BIND_AUTO_CREATE);

        // START_NOT_STICKY: Android does not recreate the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.e(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The default returns false, so onRebind is not invoked for later binds.
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    private final ServiceBinder binder = new ServiceBinder();

    /**
     * Binder stub exposed to clients. Both methods return before their network results arrive and
     * report outcomes only through the RemoteCallback.
     */
    public final class ServiceBinder extends RemoteZtnpServiceStub {
        public final ZtnpConnManageService outer = ZtnpConnManageService.this;

        @SuppressLint("CheckResult")
        public void registerAndStart(final String userId, final String deviceId, final String agentCookie, final String ztnaAddress, final RemoteCallback callback, long expireTime, String companyId) throws RemoteException {

            // 显式存储agent的cookie、zdservice地址
                ConfigUtils.setZtnaHost(ztnaAddress);
                ConfigUtils.setCookie(agentCookie); // 存储cookie
                PrefsStore.getInstance().putString("USER_ID", userId);
                ConfigUtils.userId = userId;
                PrefsStore.getInstance().putTokenExpiration(expireTime);
                ConfigUtils.companyId = companyId;
                // expireTime is in epoch seconds, compared with currentTimeMillis / 1000. Example:
                // expireTime = now + 3600 logs "will expire in 60m".
                XLog.tag(TAG).i("expire set to: %d, current: %d, will expire in %dm", expireTime, System.currentTimeMillis()/1000, (expireTime-System.currentTimeMillis()/1000)/60);

                ZtnaRepository ztnaRepository = new ZtnaRepository();
                ZtnaDataSource repo = ztnaRepository;
                ztnaRepository.registerDevice(userId, deviceId).subscribe((response) -> {
                    if (callback != null) {
                        // The token is read from ConfigUtils after registration succeeded.
                        callback.onTokenUpdate(ConfigUtils.getTmZtnpToken());
                    }

                    ((ZtnaRepository)repo).fetchAppInfo(userId, deviceId).subscribe((response2) -> {
                        XLog.i("get appinfo");
                        // Overwrites ztnp_config.ini, the same name passed to startService below,
                        // so onStartCommand reads this content.
                        FileOutputStream output = new FileOutputStream(new File(AppContextHolder.application.getFilesDir(), "ztnp_config.ini"));
                        output.write(response2.tunnel_info.ztnp_client_ini.getBytes());
                        output.flush();
                        // Syncs to storage before the service is started and reads the file.
                        output.getFD().sync();
                        output.close();

                        ZtnpConnManageService.startService(
                                AppContextHolder.application,
                                "ztnp_config.ini",
                                companyId,
                                userId,
                                deviceId,
                                ConfigUtils.getTmZtnpToken(),
                                callback
                        );
                    }, (throwable) -> {
                        XLog.e("retrieve appinfo fail: " + throwable.getMessage());
                        if (throwable instanceof HttpException) {
                            int code = ((HttpException) throwable).code();

                            AppListError error;
                            try {
                                // An unparsable error body sends 40403 and returns; the parsed
                                // error is used only when the status is 404.
                                error = new Gson().fromJson(((HttpException) throwable).response().errorBody().charStream(), AppListError.class);
                            } catch (Exception e) {
                                XLog.tag(ZtnpConnManageService.this.TAG).e("get app list unkown error: %d", code);
                                if (callback != null) {
                                    callback.onStateChange(40403);
                                }
                                return;
                            }

                            if (code == 404) {
                                XLog.tag(ZtnpConnManageService.this.TAG).e("get app list error: " + error.getMessage());
                                if (callback != null) {
                                    callback.onStateChange(error.getError_code());
                                }
                            } else {
                                XLog.tag(ZtnpConnManageService.this.TAG).e("get app list none 404 error");
                                if (callback != null) {
                                    callback.onStateChange(40403);
                                }
                            }
                        } else {
                            XLog.tag(ZtnpConnManageService.this.TAG).e("get app list unkown error");
                            if (callback != null) {
                                callback.onStateChange(40403);
                            }
                        }
                    });
                }, (throwable) -> {
                    XLog.e("retrieve token fail: " + ((Throwable) throwable).getMessage());
                    // getMessage() may be null, so it is checked before the comparison.
                    if (((Throwable) throwable).getMessage() != null && ((Throwable) throwable).getMessage().equals("300x")) {
                        if (callback != null) {
                            callback.onStartFail(303);
                        }
                    } else {
                        if (callback != null) {
                            callback.onStartFail(ZtnpServiceCallback.ERROR_CODE_GET_TOKEN_FAIL);
                        }
                    }
                });
            }

        @SuppressLint("CheckResult")
        public int refreshAppInfo(String userId, String deviceId, RemoteCallback callback) throws RemoteException {
            // check token before call getappinfo
            if (!ConfigUtils.getTmZtnpToken().equals("")) {
                ZtnaDataSource repo = new ZtnaRepository();
                ((ZtnaRepository)repo).fetchAppInfo(userId, deviceId).subscribe((response) -> {
                    XLog.i("get appinfo");
                    FileOutputStream output = new FileOutputStream(new File(AppContextHolder.application.getFilesDir(), "ztnp_config.ini"));
                    output.write(response.tunnel_info.ztnp_client_ini.getBytes());
                    output.flush();
                    output.getFD().sync();
                    output.close();

                    // If ZtnpConnService is still bound, this start only gets onStartSuccess and
                    // the new file is not applied.
                    ZtnpConnManageService.startService(
                            AppContextHolder.application,
                            "ztnp_config.ini",
                            ConfigUtils.getTmZtsaCompanyid(),
                            userId,
                            deviceId,
                            ConfigUtils.getTmZtnpToken(),
                            callback
                    );
                }, (throwable) -> {
                    XLog.e("retrieve appinfo fail: " + throwable.getMessage());
                    if (throwable instanceof HttpException) {
                        int code = ((HttpException) throwable).code();

                        AppListError error;
                        try {
                            error = new Gson().fromJson(((HttpException) throwable).response().errorBody().charStream(), AppListError.class);
                        } catch (Exception e) {
                            XLog.tag(ZtnpConnManageService.this.TAG).e("get app list unkown error: %d", code);
                            if (callback != null) {
                                callback.onStateChange(40403);
                            }
                            return;
                        }

                        if (code == 404) {
                            XLog.tag(ZtnpConnManageService.this.TAG).e("get app list error: " + error.getMessage());
                            if (callback != null) {
                                callback.onStateChange(error.getError_code());
                            }
                        } else {
                            XLog.tag(ZtnpConnManageService.this.TAG).e("get app list none 404 error");
                            if (callback != null) {
                                callback.onStateChange(40403);
                            }
                        }
                    } else {
                        XLog.tag(ZtnpConnManageService.this.TAG).e("get app list unkown error");
                        if (callback != null) {
                            callback.onStateChange(40403);
                        }
                    }
                });
            } else {
                // An empty token is treated as expired.
                if (callback != null) {
                    callback.onTokenExpire();
                }

                return -1;
            }

            return 0;
        }
    }
}
