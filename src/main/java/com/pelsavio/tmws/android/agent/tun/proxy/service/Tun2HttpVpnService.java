/*
 * Runs a LittleProxy HTTP proxy on a local address and port taken from ConfigUtils. Each request
 * is routed by the ProxyListParser PAC result to upstream proxies or a direct connection, and
 * HeaderInjectingInterceptor adds headers on the way. A "start" intent, sent by start() after it
 * sets the static callback, builds the proxy once. It then posts two Runnables on a main-looper
 * Handler: PacRefreshTask and HeartbeatTask. Each task re-arms itself through scheduleAgain after
 * ConfigUtils.timeoutMs or heartbeatIntervalMs, so setting scheduleTaskHandler to null on stop or
 * destroy ends both loops. Results go to the static callback, which is cleared on unbind.
 */
package com.pelsavio.tmws.android.agent.tun.proxy.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.pelsavio.tmws.android.agent.ConfigUtils;
import com.pelsavio.tmws.android.agent.model.HeartbeatResponse;
import com.pelsavio.tmws.android.agent.model.ProxySettingResponse;

import app.api.ZtnaRepository;
import app.ipc.SwgRemoteServiceCallback2;
import app.context.PrefsStore;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.netty.handler.codec.http.HttpRequest;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.littleshoot.proxy.ChainedProxyAdapter;
import org.littleshoot.proxy.ChainedProxyManager;
import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.TransportProtocol;
import org.littleshoot.proxy.DefaultHostResolver;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;
import org.littleshoot.proxy.impl.ThreadPoolConfiguration;

import com.elvishew.xlog.XLog;

import proxy.pac.ProxyListParser;

import retrofit2.HttpException;

/**
 * Service that runs a local HTTP proxy and schedules the PAC refresh and heartbeat tasks.
 */
public class Tun2HttpVpnService extends Service {
    static final String TAG = "Tun2HttpVpnService";

    /**
     * It is static so start() can set it before a service instance exists. The running tasks read
     * it at each report.
     */
    public static SwgRemoteServiceCallback2 callback;
    public HttpProxyServer proxy = null;
    /**
     * Caches the proxy host derived from the user portal URL. It is read and written from proxy
     * worker threads inside requestRouter, hence volatile.
     */
    public volatile String proxyHost;
    /**
     * Single instances are kept so that removeCallbacks can find and remove exactly these pending
     * posts.
     */
    public PacRefreshTask pacRefreshTask = new PacRefreshTask();
    public HeartbeatTask heartbeatTask = new HeartbeatTask();
    public ZtnaRepository swgClient;
    public Handler scheduleTaskHandler;

    /**
     * Binder implementation returned from onBind.
     */
    public final SwgProxyLoader binder = new SwgProxyLoader();

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This client must exist before either task is posted, since both tasks use it.
        swgClient = new ZtnaRepository();
        XLog.tag(TAG).i("tun2Http service create");
    }

    @Override
    public void onDestroy() {
        XLog.tag(TAG).i("Destroy");
        if (scheduleTaskHandler != null) {
            // Pending tasks are removed and the handler is dropped so that no in-flight response
            // can re-arm a loop after destroy.
            scheduleTaskHandler.removeCallbacks(pacRefreshTask);
            scheduleTaskHandler.removeCallbacks(heartbeatTask);
            scheduleTaskHandler = null;
        }
        if(proxy != null) {
            proxy.stop();
            proxy = null;
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.tag(TAG).i("tun2Http service onStart");
        // A null intent, which the system delivers when restarting a sticky service, is treated as
        // start.
        if (intent == null || "start".equals(intent.getAction())) {
            XLog.tag(TAG).i("VPN service received " + intent);
            // The proxy is built only once. A repeated start just re-posts the tasks and reports
            // success again.
            if (proxy == null) {
                InetAddress localInetAddress;
                try {
                    // Each probe binds a plain socket to the candidate address and port. On
                    // failure, getLocalProxyPort()+1 is written to ConfigUtils.localProxyPort and
                    // the loop probes again. The counter allows 100 such retries, so 101 probes in
                    // all. After that, the loop falls through with the last port even though its
                    // probe failed.
                    int retryTime = 100;
                    while (true) {
                        String localProxyAddress = ConfigUtils.getLocalProxyIP();
                        int localProxyPort = ConfigUtils.getLocalProxyPort();
                        boolean result = false;
                        try {
                            Socket socket = new Socket();
                            socket.bind(new InetSocketAddress(localProxyAddress, localProxyPort));
                            socket.close();
                            result = true;
                        } catch (Exception ignored) {
                        }
                        if (!result) {
                            XLog.tag(TAG).w(ConfigUtils.getLocalProxyPort() + " port is bind by another service");
                            ConfigUtils.localProxyPort = ConfigUtils.getLocalProxyPort() + 1;
                            if (--retryTime >= 0) {
                                continue;
                            }
                        }
                        // A failure here is caught below, reports 201 and returns without starting
                        // the proxy or the tasks.
                        localInetAddress = InetAddress.getByName(ConfigUtils.getLocalProxyIP());
                        break;
                    }
                }
                catch (Exception e) {
                    XLog.tag(TAG).e(e);
                    if (callback != null) {
                        try {
                            callback.onStartFail(201);
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                    return Service.START_STICKY;
                }
                // For each request, the PAC proxy list is turned into an ordered list of chain
                // targets for LittleProxy. A null or empty list means a direct connection.
                ChainedProxyManager requestRouter = (header, attachment, client) -> {
                    List<Proxy> proxies = ProxyListParser.selectProxies(header.uri());
                    if (proxies == null || proxies.size() < 1) {
                        attachment.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
                        return;
                    }

                    for (Proxy proxy : proxies) {
                        switch (proxy.type()) {
                            case DIRECT:
                                attachment.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
                                break;
                            case HTTP:
                                InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
                                // The address is rebuilt as "host:port" and split back into host
                                // and port.
                                String host = proxyAddress.getHostString() + ":" + proxyAddress.getPort();
                                int port = 80;
                                if (host.contains(":")) {
                                    String[] vars = host.split(":");
                                    port = Integer.parseInt(vars[1]);
                                    host = vars[0];

                                    // A loopback entry is replaced by the portal host with its
                                    // first "userportal" changed to "proxy", so "userportal.x.y"
                                    // becomes "proxy.x.y". The saved preference is read only when
                                    // the static URL is empty.
                                    if ("127.0.0.1".equals(host)) {
                                        if (TextUtils.isEmpty(proxyHost)) {
                                            try {
                                                if (TextUtils.isEmpty(ConfigUtils.userPortalUrl)) {
                                                    ConfigUtils.userPortalUrl = PrefsStore.getInstance().prefs.getString("USER_PORTAL_URL", "");
                                                }
                                                URL ztsaUrl = new URL(ConfigUtils.userPortalUrl);
                                                host = ztsaUrl.getHost().replaceFirst("userportal", "proxy");
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                                // A malformed or empty URL caches an empty host.
                                                // Because proxyHost is still empty, the next
                                                // loopback request tries the derivation again.
                                                host = "";
                                            }
                                            proxyHost = host;
                                        } else {
                                            host = proxyHost;
                                        }
                                    }
                                }
                                // Only a host:port marked TRUE in ConfigUtils.getPacFileProxies()
                                // becomes a chain target. A missing or false entry is skipped, and
                                // no direct fallback is added in its place.
                                Boolean pacRunResult = ConfigUtils.getPacFileProxies().get(host + ":" + port);
                                Log.d(TAG, "pac file run result: " + host + ":" + port + "(" + pacRunResult + ")");
                                if (Boolean.TRUE.equals(pacRunResult)) {
                                    attachment.add(new ResolvedProxyTarget(host, port));
                                }
                                break;
                            case SOCKS:
                                // SOCKS entries are not chained; they fall back to a direct
                                // connection.
                                XLog.tag(TAG).w("not support proxy server type socks!");
                                attachment.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
                                break;
                        }
                    }
                };
                // start() binds the server at once. It runs outside the try block above, so a bind
                // failure here is not reported as 201.
                HttpProxyServer proxyServer = DefaultHttpProxyServer.bootstrap()
                        .withThreadPoolConfiguration(new ThreadPoolConfiguration().withAcceptorThreads(2)
                                .withClientToProxyWorkerThreads(8).withProxyToServerWorkerThreads(8))
                        .withTransportProtocol(TransportProtocol.TCP)
                        .withAddress(new InetSocketAddress(localInetAddress, ConfigUtils.getLocalProxyPort()))
                        .withAuthenticateSslClients(true)
                        .withChainProxyManager(requestRouter)
                        .withFiltersSource(new RequestHandlerFactory())
                        .withTransparent(false)
                        .withIdleConnectionTimeout(70)
                        .withConnectTimeout(40000)
                        .withServerResolver(new DefaultHostResolver())
                        .withMaxInitialLineLength(8192)
                        .withMaxHeaderSize(16384)
                        .withMaxChunkSize(16384)
                        .withAllowRequestToOriginServer(false)
                        .start();
                proxy = proxyServer;
            }
            // An existing handler is kept, but its pending posts are removed first. This way a
            // repeated start does not run two copies of each loop.
            if (scheduleTaskHandler == null) {
                scheduleTaskHandler = new Handler(getMainLooper());
            } else {
                XLog.w("swg scheduleTaskHandler exist, try remove old tasks");

                scheduleTaskHandler.removeCallbacks(pacRefreshTask);
                scheduleTaskHandler.removeCallbacks(heartbeatTask);
            }
            // Both tasks run as soon as the main looper handles them. onStartSuccess is sent right
            // after posting, before the first refresh or heartbeat completes.
            scheduleTaskHandler.post(pacRefreshTask);
            scheduleTaskHandler.post(heartbeatTask);
            if (callback != null) {
                try {
                    callback.onStartSuccess();
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Checked separately from start; since the two action strings differ, at most one branch
        // runs for a given intent.
        if (intent != null && "stop".equals(intent.getAction())) {
            XLog.tag(TAG).i("get stop commond");
            if(proxy != null) {
                proxy.stop();
                proxy = null;
            }
            if(scheduleTaskHandler != null) {
                scheduleTaskHandler.removeCallbacks(pacRefreshTask);
                scheduleTaskHandler.removeCallbacks(heartbeatTask);
                // A request still in flight then re-posts nothing; start makes a new handler.
                scheduleTaskHandler = null;
            }
        }

        // Only the failed address lookup above returns START_STICKY; every other path ends here.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        XLog.tag(TAG).i("onUnbind");
        // Cleared so the running tasks stop reporting to this client; the next start() sets a new
        // one.
        callback = null;
        return super.onUnbind(intent);
    }

    @Keep
    public static void start(Context context, SwgRemoteServiceCallback2 callback2) {
        Intent intent = new Intent(context, Tun2HttpVpnService.class);
        intent.setAction("start");
        // The callback is set before startService so onStartCommand can already report success or
        // failure to it.
        Tun2HttpVpnService.callback = callback2;
        context.startService(intent);
    }

    class RequestHandlerFactory extends HttpFiltersSourceAdapter {
        @Override
        public HttpFilters filterRequest(HttpRequest httpRequest) {
            // A new interceptor is created for each request, with this service passed in for
            // encryption.
            return new HeaderInjectingInterceptor(Tun2HttpVpnService.this, httpRequest);
        }
    }

    /** Posts the task again after the delay, unless stop or destroy has dropped the handler. */
    private void scheduleAgain(Runnable task, long delayMs) {
        if (scheduleTaskHandler != null) {
            scheduleTaskHandler.postDelayed(task, delayMs);
        }
    }

    final class PacRefreshTask implements Runnable {

        private void onPacRetrieved(File pacFile) throws Throwable {
            // Asks ProxyListParser to reload the PAC asynchronously, then re-arms the refresh.
            ProxyListParser.refreshPacFileAsync();
            scheduleAgain(pacRefreshTask, ConfigUtils.timeoutMs);
        }

        private void onPacError(Throwable error) throws Throwable {
            // Uses the same status mapping as SwgProxyLoader, reported through onStartFail even
            // while the service is running. The refresh is re-armed after any error, so a
            // temporary failure is retried.
            if (error instanceof HttpException) {
                try {
                    int code = ((HttpException) error).code();
                    if (code == 425) {
                        XLog.e("swg business error");
                        if (Tun2HttpVpnService.callback != null) {
                            Tun2HttpVpnService.callback.onStartFail(533);
                        }
                    } else if (code == 400) {
                        XLog.e("swg  error 400");
                        if (Tun2HttpVpnService.callback != null) {
                            Tun2HttpVpnService.callback.onStartFail(301);
                        }
                    } else if (code == 404) {
                        XLog.e("swg  error 404");
                        if (Tun2HttpVpnService.callback != null) {
                            Tun2HttpVpnService.callback.onStartFail(303);
                        }
                    } else if (code == 500) {
                        XLog.e("swg  error 500");
                        if (Tun2HttpVpnService.callback != null) {
                            Tun2HttpVpnService.callback.onStartFail(302);
                        }
                    } else {
                        XLog.tag(TAG).e("swg error: %d", code);
                        if (Tun2HttpVpnService.callback != null) {
                            Tun2HttpVpnService.callback.onStartFail(900 + code);
                        }
                    }
                } catch (Exception e) {
                    XLog.e("swg schedule task service callback error: %s", e.getMessage());
                }
            }
            else {
                XLog.e("swg update proxysetting error: " + error.getMessage());
                if (Tun2HttpVpnService.callback != null) {
                    try {
                        Tun2HttpVpnService.callback.onStartFail(900);
                    } catch (Exception e) {
                        XLog.e("swg schedule task service callback error: %s", e.getMessage());
                    }
                }
            }
            scheduleAgain(pacRefreshTask, ConfigUtils.timeoutMs);
        }

        private Observable<File> fetchProxySetting(ProxySettingResponse response) throws Throwable {
            // The settings response is not read here. Used as the flatMap step, it makes the PAC
            // download happen only after the settings request succeeds.
            return swgClient.fetchPacFile();
        }

        @SuppressLint("CheckResult")
        @Override
        public final void run() {
            // The settings request runs on the io scheduler, while the map step and both consumers
            // run on the main thread. A callback failure inside map is logged and the chain
            // continues. An exception from map itself, such as a null data field, goes to
            // onPacError as code 900.
            swgClient.fetchProxySettings(ConfigUtils.getTmZtsaCompanyid(), ConfigUtils.getTmZtsaDeviceid())
                    .subscribeOn(Schedulers.io()) // should in a thread
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(proxySettingResponse -> {
                        List<String> topBrowsers = proxySettingResponse.data.android.topBrowsers;
                        if (topBrowsers != null) {
                            for (String browser : topBrowsers) {
                                Log.d("tun", "top browsers: " + browser);
                            }

                            if (Tun2HttpVpnService.callback != null) {
                                try {
                                    Tun2HttpVpnService.callback.onTopBrowsersUpdate(proxySettingResponse.data.android.topBrowsers);
                                } catch (Exception e) {
                                    XLog.e("swg schedule task service callback error: %s", e.getMessage());
                                }
                            }
                        }
                        return proxySettingResponse;
                    })
                    .flatMap(this::fetchProxySetting)
                    .subscribe(this::onPacRetrieved, this::onPacError);
        }
    }

    final class HeartbeatTask implements Runnable {
        private void onHeartbeatSuccess(HeartbeatResponse response) throws Throwable {
            // Only this status code pushes the returned user token to the callback; other
            // successful responses just re-arm the heartbeat.
            if (response.statusCode == 1000201) {
                XLog.i("swg heart beat 201, will update user token to UI");
                try {
                    if (Tun2HttpVpnService.callback != null) {
                        Tun2HttpVpnService.callback.onTokenUpdate(response.data.userToken);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            scheduleAgain(heartbeatTask, ConfigUtils.heartbeatIntervalMs);
        }

        private void onHeartbeatError(Throwable error) throws Throwable {
            // The heartbeat is re-armed before any callback, so the loop continues even if a
            // callback below throws.
            scheduleAgain(heartbeatTask, ConfigUtils.heartbeatIntervalMs);
            if (error instanceof HttpException) {
                int code = ((HttpException) error).code();
                // Heartbeat errors use OnError, not onStartFail. 401 stays 401, 400 gives 301 and
                // 500 gives 302. Any other status gives 900 plus the status, so 404 becomes 1304.
                // Non-HTTP errors give plain 900.
                if (code == 401) {
                    XLog.e("heartbeat error: 401");
                    if (Tun2HttpVpnService.callback != null) {
                        Tun2HttpVpnService.callback.OnError(401);
                    }
                }
                else if (code == 400) {
                    XLog.e("heartbeat error: 400");
                    if (Tun2HttpVpnService.callback != null) {
                        Tun2HttpVpnService.callback.OnError(301);
                    }
                } else if (code == 500) {
                    XLog.e("heartbeat error: 500");
                    if (Tun2HttpVpnService.callback != null) {
                        Tun2HttpVpnService.callback.OnError(302);
                    }
                } else {
                    XLog.e("heartbeat error: %d", code);
                    if (Tun2HttpVpnService.callback != null) {
                        Tun2HttpVpnService.callback.OnError(900 + code);
                    }
                }
            } else {
                XLog.e("heartbeat error: " + error.getMessage());
                if (Tun2HttpVpnService.callback != null) {
                    Tun2HttpVpnService.callback.OnError(900);
                }
            }
        }

        @SuppressLint("CheckResult")
        @Override
        public final void run() {
            ConfigUtils.getTmHttpAuthSecret();
            swgClient.sendSwgHeartbeat(ConfigUtils.getTmZtsaCompanyid(), ConfigUtils.getTmZtsaDeviceid())
                    .subscribe(this::onHeartbeatSuccess, this::onHeartbeatError);
        }
    }

    /**
     * Encrypts data with a fixed 16-byte IV of zeros and returns the encryptToHex result.
     */
    public static String encrypt(Tun2HttpVpnService service, String data) {
        XLog.tag(TAG).d("try encrypt data: " + data);
        byte[] key = new byte[16]; // key placeholder
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        // Zero-pads to a multiple of 16 bytes. For example, 37 bytes leaves a remainder of 5 and
        // is padded to 48 with 11 zero bytes. A length that is already a multiple of 16 is left
        // unchanged, with no extra block. decryptSecret strips these trailing zeros after
        // decrypting.
        int remainder = dataBytes.length % 16;
        if (remainder != 0) {
            int newSize = 16 - remainder + dataBytes.length;
            byte[] newDataBytes = new byte[newSize];
            for (int i = 0; i < newDataBytes.length; i++) {
                if (i < dataBytes.length) {
                    newDataBytes[i] = dataBytes[i];
                } else {
                    newDataBytes[i] = 0;
                }
            }
            dataBytes = newDataBytes;
        }
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0);
        XLog.tag(TAG).d("data size: %d padding size: %d", data.length() ,dataBytes.length);
        String result = crypto.CryptoUtils.encryptToHex(dataBytes, key, iv);
        XLog.tag(TAG).d("encrypted result: " + result);
        byte[] deResult = crypto.CryptoUtils.decryptHex(result, key, iv);
        System.out.println(Arrays.toString(deResult));
        return result;
    }

}
