/*
 * Wraps the agent's server calls as RxJava Observables: each method builds a Retrofit service for
 * its host, issues one request, and in map checks the response and copies tokens, URLs or the PAC
 * ETag into ConfigUtils and PrefsStore. Later calls read what earlier ones stored; for example,
 * savePacFile keeps the ETag in ConfigUtils.cachedSession, and the next fetchPacFile sends that
 * value as If-None-Match. Most chains run the request on the io scheduler and deliver on the
 * Android main thread. A failed check throws a RuntimeException inside map, which reaches the
 * subscriber as onError.
 */
package app.api;

import com.pelsavio.tmws.android.agent.ConfigUtils;
import com.pelsavio.tmws.android.agent.model.AppInfoResponse;
import com.pelsavio.tmws.android.agent.model.AppListRequest;
import com.pelsavio.tmws.android.agent.model.AppListResponse;
import com.pelsavio.tmws.android.agent.model.DeviceInfoRequest;
import com.pelsavio.tmws.android.agent.model.DeviceInfoResponse;
import com.pelsavio.tmws.android.agent.model.HeartbeatResponse;
import com.pelsavio.tmws.android.agent.model.InactiveConfigRequest;
import com.pelsavio.tmws.android.agent.model.InactiveConfigResponse;
import com.pelsavio.tmws.android.agent.model.ProxySettingResponse;
import com.pelsavio.tmws.android.agent.model.SwgTokenResponse;

import app.context.AppContextHolder;
import app.context.PrefsStore;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import com.elvishew.xlog.XLog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ZTNA 数据仓库
 * ZTNA data repository
 */
public final class ZtnaRepository implements ZtnaDataSource {

    /**
     * 获取设备注册信息，并处理 Token 逻辑。
     * Get device registration information and handle Token logic.
     */
    @Override
    public Observable registerDevice(String companyId, String deviceId) {
        // storeToken runs on the io thread, so the token is already in PrefsStore and
        // ConfigUtils.agentToken before the main-thread subscriber receives the response.
        return RetrofitFactory.forBaseUrlWithInterceptor(ConfigUtils.ztnaHost, new CookieInterceptor())
                .create(DeviceRegistrationApi.class)
                .register(new DeviceInfoRequest(companyId, deviceId, "2.4.3"))
                .map(ZtnaRepository::storeToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 存储 Ztnp Token 并将其应用到全局缓存。
     * Store Ztnp Token and apply it to the global cache.
     */
    public static DeviceInfoResponse storeToken(DeviceInfoResponse response)
            throws Throwable {

        // Rejects a null token or one of length 0 or 1, such as "x"; the exception ends the
        // Observable with onError and nothing is stored.
        if (response.token == null || response.token.length() <= 1) {
            XLog.e("can not retrieve ztnp token from server response!");
            throw new RuntimeException("300x");
        } else {
            XLog.i("get ztnp token");
        }

        String gztnpToken = response.token;
        // The token is written to PrefsStore and to ConfigUtils.agentToken before the response is
        // passed on.
        PrefsStore.getInstance().putString("TM-ZTNP-TOKEN", gztnpToken);
        ConfigUtils.agentToken = gztnpToken;

        return response;
    }

    /**
     * 获取最新的 Ztnp 应用信息。
     * Get the latest Ztnp application information.
     */
    @Override
    public Observable<AppInfoResponse> fetchAppInfo(String companyId, String deviceId) {
        return RetrofitFactory.forBaseUrlWithInterceptor(ConfigUtils.ztnaHost, new CookieInterceptor())
                .create(AppInfoApi.class)
                .getAppInfo("agentsvc/ext/v1/agent/configuration", companyId, deviceId)
                .map(appInfoResponse -> {
                    // A missing or empty ztnp_client_ini fails the stream; a null tunnel_info
                    // throws NullPointerException here, which RxJava also delivers as onError.
                    String ini = appInfoResponse.tunnel_info.ztnp_client_ini;
                    if (ini == null || ini.length() < 1) {
                        String errMsg = "can not retrieve ztnp appinfo from server response!";
                        XLog.e(errMsg);
                        throw new RuntimeException(errMsg);
                    }
                    return appInfoResponse;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取 Ztnp 非活动超时配置。
     * Get the Ztnp inactive timeout configuration.
     */
    @Override
    public Observable<InactiveConfigResponse> fetchInactiveConfig(String serverUrl, String companyId, String userId, String deviceId) {
        String baseUrl = serverUrl.contains("http") ? serverUrl : "https://" + serverUrl;
        return RetrofitFactory
                .forBaseUrl(baseUrl)
                .create(InactiveTimeoutApi.class)
                .getInactiveConfig(new InactiveConfigRequest(companyId, userId, deviceId))
                .map(inactiveConfigResponse -> {
                    // Only a null enable flag is rejected; every other field passes through
                    // unchecked.
                    if (inactiveConfigResponse.enable == null) {
                        String errMsg = "can not retrieve ztnp inactive config from server response!";
                        XLog.e(errMsg);
                        throw new RuntimeException(errMsg);
                    }
                    return inactiveConfigResponse;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取应用列表。
     * Get the application list.
     */
    @Override
    public Observable<AppListResponse> fetchAppList(String serverUrl, String companyId, String loginUserId, String loginUserToken, String encryptType) {
        String baseUrl = serverUrl.contains("http") ? serverUrl : "https://" + serverUrl;
        // This chain sets no subscribeOn or observeOn, so threading is left to whoever subscribes.
        return RetrofitFactory
                .forBaseUrl(baseUrl)
                .create(AppSummaryApi.class)
                .getAppSummary(new AppListRequest(companyId, loginUserId, loginUserToken, encryptType))
                .map(appListResponse -> {
                    // apps must be non-null; an empty list counts as a failure and becomes
                    // onError.
                    int appNum = appListResponse.apps.size();
                    if (appNum < 1) {
                        String errMsg = "can not retrieve app list from server response!";
                        XLog.e(errMsg);
                        throw new RuntimeException(errMsg);
                    }
                    return appListResponse;
                });
    }

    /**
     * 获取 SwG Token，并更新鉴权状态。
     * Get SwG Token and update authentication status.
     */
    @Override
    public Observable<SwgTokenResponse> fetchSwgToken(String host) {
        return RetrofitFactory
                .forBaseUrlWithInterceptor(ConfigUtils.ztnaHost, new CookieInterceptor())
                .create(SwgTokenApi.class)
                .getSwgToken(host)
                .map(response -> {
                    // Success means errMsg equals "success" exactly; any other text fails the
                    // stream before the user token is stored, and a null errMsg throws
                    // NullPointerException, which also ends in onError.
                    if (!response.errMsg.equals("success")) {
                        String errMsg = "can not retrieve swg token from server response!";
                        XLog.e(errMsg);
                        throw new RuntimeException(errMsg);
                    }
                    XLog.i("get swg token");
                    // fetchProxySettings and sendSwgHeartbeat later send
                    // ConfigUtils.getTmHttpAuthSecret() as their authentication header.
                    ConfigUtils.setTmHttpAuthSecret(response.data.usertoken);
                    return response;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 获取 Proxy Settings，并保存 PAC 地址。
     * Get Proxy Settings and save PAC address.
     */
    @Override
    public Observable<ProxySettingResponse> fetchProxySettings(String companyId, String deviceId) {
        return RetrofitFactory
                .forBaseUrl(ConfigUtils.swgUri)
                .create(ProxySettingsApi.class)
                .getProxySettings(UUID.randomUUID().toString(), ConfigUtils.getTmHttpAuthSecret(), companyId, deviceId, "android")
                .map(ZtnaRepository::storePacUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only status 1000200 stores anything: the android PacURL goes to PrefsStore under
     * X-TM-PAC-URL and to ConfigUtils.pacUrl. Any other status passes the response through and
     * leaves the previous PAC URL in place.
     */
    public static ProxySettingResponse storePacUrl(ProxySettingResponse response)
            throws Throwable {
        if (response.statusCode == 1000200) {
            XLog.i("get pac file uri: " + response.data.android.PacURL);
            String pacUrl = response.data.android.PacURL;
            PrefsStore.getInstance().putString("X-TM-PAC-URL", pacUrl);
            ConfigUtils.pacUrl = pacUrl;
        }

        return response;
    }

    /**
     * 下载并缓存 PAC 文件。
     * Download and cache PAC file.
     */
    @Override
    public Observable<File> fetchPacFile() {
        // Turns the PAC URL into a path by deleting the origin text: for origin O and URL O +
        // "/p/a.pac" the path is "/p/a.pac", which is requested against O as the base URL. Every
        // occurrence of the origin text is removed, not only the leading one.
        String path = ConfigUtils.getPacUrl()
                .replace(ConfigUtils.getPacOrigin(), "");
        return RetrofitFactory
                .forBaseUrl(ConfigUtils.getPacOrigin())
                .create(PacFileApi.class)
                .downloadPacFile(ConfigUtils.cachedSession, path)
                .map(ZtnaRepository::savePacFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Maps the download to cache.pac in the app files directory. A 2xx body is copied to tmp.pac
     * and renamed over cache.pac. A 304 returns the cache.pac File as it is. Any other status
     * becomes onError carrying the HTTP message.
     */
    public static File savePacFile(Response<ResponseBody> response)
            throws Throwable {

        File pacFile = new File(AppContextHolder.application.getApplicationContext().getFilesDir(), "cache.pac");
        if (response.isSuccessful()) {
            if (response.body() == null) {
                XLog.e("pac file response null");
                throw new RuntimeException("can not get pac file");
            }

            // The ETag is stored before the body is written; a response without an ETag header
            // stores null.
            ConfigUtils.cachedSession = response.headers().get("ETag");
            XLog.d("get pac file eTag: " + ConfigUtils.cachedSession);

            // Copying into a temporary file first means cache.pac is replaced only after the whole
            // body has been written.
            File tmpFile = new File(AppContextHolder.application.getApplicationContext().getFilesDir(), "tmp.pac");

            BufferedSink bufferedSink = Okio.buffer(Okio.sink(tmpFile));
            BufferedSource bufferedSource = Okio.buffer(Okio.source(response.body().byteStream()));

            while (!bufferedSource.exhausted()) {
                bufferedSink.writeByte(bufferedSource.readByte());
            }

            bufferedSink.close();
            bufferedSource.close();

            // If renameTo returns false, tmp.pac is left in place and the stream fails.
            if (tmpFile.renameTo(pacFile)) {
                return pacFile;
            } else {
                XLog.e("can not renew pac file");
                throw new RuntimeException("can not rename pac file");
            }
        } else if (response.code() == 304) {
            return pacFile;
        } else {
            throw new RuntimeException("Http error: " + response.message());
        }
    }

    /**
     * 执行代理健康检查。
     * Perform proxy health check.
     */
    @Override
    public Observable<Boolean> checkProxyHealth(String proxy) {
        String baseUrl = ConfigUtils.getProxyHealthCheckUrl();

        // Derives a one-off client from RetrofitFactory.client with 3 second connect and read
        // timeouts, body logging, the header interceptor and an HTTP proxy, so the health request
        // goes through the proxy being checked; newBuilder leaves RetrofitFactory.client
        // unchanged.
        OkHttpClient client = RetrofitFactory.client;
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        Interceptor headerInterceptor = new RetrofitFactory.HeaderInterceptor();
        // proxy must be "host:port": "h:8080" gives ip "h" and port 8080. A string without a colon
        // throws ArrayIndexOutOfBoundsException and a non-numeric port throws
        // NumberFormatException; both are thrown by this method itself, not through the
        // Observable.
        String[] parts = proxy.split(":");
        String ip = parts[0];
        int port = Integer.parseInt(parts[1]);
        Proxy p = new java.net.Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port));
        client = client.newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS) // 设置连接超时
                .readTimeout(3, TimeUnit.SECONDS)    // 设置读取超时
                .addInterceptor(loggingInterceptor)
                .addInterceptor(headerInterceptor)
                .proxy(p)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();

        HealthApi healthApi = retrofit.create(HealthApi.class);
        // Emits true only when the endpoint answers 400 and false for any other status; a
        // connection failure or a timeout ends in onError. No schedulers are set here.
        return healthApi.checkHealth().map(response -> response.code() == 400);
    }

    /**
     * 发送 SwG Heartbeat，并处理 Token 刷新。
     * Send SwG Heartbeat and handle Token refresh.
     */
    @Override
    public Observable<HeartbeatResponse> sendSwgHeartbeat(String companyId, String deviceId) {
        return RetrofitFactory
                .forBaseUrl(ConfigUtils.swgUri)
                .create(HeartbeatApi.class)
                .sendHeartbeat(ConfigUtils.getTmHttpAuthSecret(), UUID.randomUUID().toString(), companyId, deviceId)
                .map(heartbeatResponse -> {
                    // Status 1000201 carries a replacement user token, which becomes the auth
                    // secret for later requests; any other status passes through with no change.
                    if (heartbeatResponse.statusCode == 1000201) {
                        XLog.i("swg heart beat 201, will update user token");
                        ConfigUtils.setTmHttpAuthSecret(heartbeatResponse.data.userToken);
                    }
                    return heartbeatResponse;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Adds the ConfigUtils cookie as a Cookie header only when the full URL string contains
     * "agentsvc" anywhere; other requests are forwarded unchanged.
     */
    public static final class CookieInterceptor
            implements Interceptor {

        @Override
        public final okhttp3.Response intercept(Chain chain)
                throws IOException {
            Request.Builder builder = chain.request().newBuilder();

            // The cookie is read on every request, so a changed value in ConfigUtils applies to
            // the next call without rebuilding the client.
            String cookie = ConfigUtils.getCookie();

            Request request = chain.request();
            if (request.url().toString().contains("agentsvc")) {
                builder.addHeader("Cookie", cookie);
            }

            Request newRequest = builder.build();

            okhttp3.Response response = chain.proceed(newRequest);

            return response;
        }
    }
}
