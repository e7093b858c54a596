/*
 * Binder entry points that start the gateway proxy from another process. loadAndStart and
 * loadAndStartWithToken first store the identifiers in static ConfigUtils state. They then chain
 * RxJava requests through ZtnaRepository: token (first variant only), proxy settings, then the PAC
 * file. Only the final success calls Tun2HttpVpnService.start, which hands the callback to the
 * service. Any stage failure ends the chain and reports a numeric code through onStartFail.
 * decryptSecret stands apart: it builds a 16-byte key from the given string and returns one field
 * of the decrypted text.
 */
package com.pelsavio.tmws.android.agent.tun.proxy.service;

import android.annotation.SuppressLint;
import android.os.RemoteException;

import com.pelsavio.tmws.android.agent.ConfigUtils;

import app.api.ZtnaRepository;
import app.ipc.RemoteSwgServiceStub;
import app.ipc.SwgRemoteServiceCallback2;
import app.context.AppContextHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.elvishew.xlog.XLog;

import retrofit2.HttpException;

/**
 * Binder implementation of the remote SWG service interface.
 */
public final class SwgProxyLoader extends RemoteSwgServiceStub {
    public static void startWithPacFile(SwgRemoteServiceCallback2 s, File pacFile) throws Throwable {
        // The PAC file's URI is stored before the start intent is sent, so it is in place when the
        // service starts.
        ConfigUtils.setLocalPacFileUri(pacFile.toURI().toString());
        Tun2HttpVpnService.start(AppContextHolder.application, s);
    }

    public static void startWithPacFileUri(SwgRemoteServiceCallback2 s, File pacFile) throws Throwable {
        // Same body as startWithPacFile; this is the one the token-less path calls.
        ConfigUtils.setLocalPacFileUri(pacFile.toURI().toString());
        Tun2HttpVpnService.start(AppContextHolder.application, s);
    }

    @Override
    public String decryptSecret(String key, String srcData) throws RemoteException {
        // Any input that is not exactly 64 characters returns null before any decryption.
        if (srcData.length() != 64) {
            return null;
        }
        // Hyphens are removed and at most 15 characters are kept. For example, a 36-character
        // hyphenated id becomes 32 characters and then its first 15. The 16-byte buffer fits this
        // only while those characters encode to at most 16 UTF-8 bytes; 15 ASCII characters give
        // 15.
        key = key.replace("-", "");
        key = key.substring(0, Math.min(key.length(), 15));
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] ivKey = new byte[16];
        System.arraycopy(keyBytes, 0, ivKey, 0, keyBytes.length);
        for (int i = keyBytes.length; i < ivKey.length; i++) {
            ivKey[i] = 0;
        }
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0);
        byte[] result = crypto.CryptoUtils.decryptHex(srcData, ivKey, iv);
        // This decodes with the platform default charset.
        String source = new String(result);
        String token;
        try {
            // Trailing NUL bytes are stripped first; they match the zero padding that encrypt
            // appends. Then the second ';'-separated field is returned, so "a;tok;b" gives "tok".
            // Input with fewer than two fields throws an index exception, which is caught and
            // gives null.
            token = source.replaceAll("\0+$", "").split(";")[1];
        } catch (Exception e) {
            XLog.w("invalid key");
            token = null;
        }
        return token;
    }

    /**
     * Fetches the SWG token, proxy settings and PAC file, then starts the proxy service.
     * @param companyId: tm-ztsa-companyid
     * @param deviceId: tm-ztsa-deviceid
     * @param tmZtsaHttpAuthSecret: tm-http-auth-secret
     * @param swgUri: swg server uri
     * @param cookie: http cookie
     * @param s: callback
     * @throws RemoteException RMI exception
     */
    @SuppressLint("CheckResult")
    @Override
    public void loadAndStart(String companyId, String deviceId, String tmZtsaHttpAuthSecret, String swgUri, String cookie, SwgRemoteServiceCallback2 s) throws RemoteException {
        // The values are stored before any request because later stages and the service read them
        // from ConfigUtils. Unlike loadAndStartWithToken, the auth secret is not stored here; it
        // is only passed to fetchSwgToken.
        ConfigUtils.setCookie(cookie);
        ConfigUtils.companyId = companyId;
        ConfigUtils.deviceId = deviceId;
        ConfigUtils.setSwgUri(swgUri);
        ZtnaRepository swgClient = new ZtnaRepository();
        swgClient.fetchSwgToken(tmZtsaHttpAuthSecret).subscribe(response -> {
            if (s != null) {
                try {
                    // A failing token callback is swallowed so that the settings stage still runs.
                    s.onTokenUpdate(response.data.usertoken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The device id is re-read through the ConfigUtils getter instead of using the
            // deviceId parameter.
            String deviceIdNew = ConfigUtils.getTmZtsaDeviceid();
            swgClient.fetchProxySettings(companyId, deviceIdNew).subscribe(proxySettingResponse -> {

                // An exception thrown in this RxJava onNext consumer, such as a null data field or
                // a RemoteException from the callback, is passed to the error consumer below.
                // There it is not an HttpException, so it reports 900.
                List<String> topBrowsers = proxySettingResponse.data.android.topBrowsers;
                if (topBrowsers != null) {
                    if (s != null) {
                        s.onTopBrowsersUpdate(proxySettingResponse.data.android.topBrowsers);
                    }
                }
                // The PAC download is the last stage; only its success starts the service.
                swgClient.fetchPacFile()
                        .subscribe(pacFile -> {
                            startWithPacFile(s, pacFile);
                        }, pacFail -> {
                            XLog.nt().st(10).w("retrieve PAC FILE fail: " + pacFail.getMessage());
                            if (s != null) {
                                // Code 103 is reported for any PAC download failure, whatever its
                                // cause.
                                s.onStartFail(103);
                            }
                        });
            }, error -> {
                XLog.e("retrieve proxy config fail: " + error.getMessage());
                // HTTP statuses map as follows: 425 gives 533, 400 gives 301, 404 gives 303 and
                // 500 gives 302. Any other status gives 900 plus the status, so 403 becomes 1303.
                // Non-HTTP errors, such as network or parse failures, give plain 900.
                if (error instanceof HttpException) {
                    int code = ((HttpException) error).code();
                    if (code == 425) {
                        XLog.e("swg business error");
                        if (s != null) {
                            s.onStartFail(533);
                        }
                    } else if (code == 400) {
                        XLog.e("swg  error 400");
                        if (s != null) {
                            s.onStartFail(301);
                        }
                    } else if (code == 404) {
                        XLog.e("swg  error 404");
                        if (s != null) {
                            s.onStartFail(303);
                        }
                    } else if (code == 500) {
                        XLog.e("swg  error 500");
                        if (s != null) {
                            s.onStartFail(302);
                        }
                    } else {
                        XLog.tag("Tun2HttpVpnService").e("swg error: %d", code);
                        if (s != null) {
                            s.onStartFail(900 + code);
                        }
                    }
                }
                else {
                    if (s != null) {
                        s.onStartFail(900);
                    }
                }
            });
        }, e -> {
            // A token failure reports 101, and neither of the later requests is made.
            XLog.e("get swg token error: " + e.getMessage());
            if (s != null) {
                s.onStartFail(101);
            }
        });
    }

    /**
     * Same chain as loadAndStart without the token stage. Note the argument order: swgUri comes
     * before the auth secret. This path stores the auth secret but does not set a cookie.
     */
    @SuppressLint("CheckResult")
    @Override
    public void loadAndStartWithToken(String companyId, String deviceId, String swgUri, String tmZtsaHttpAuthSecret, SwgRemoteServiceCallback2 s) throws RemoteException {
        ConfigUtils.companyId = companyId;
        ConfigUtils.deviceId = deviceId;
        ConfigUtils.setSwgUri(swgUri);
        ConfigUtils.setTmHttpAuthSecret(tmZtsaHttpAuthSecret);

        ZtnaRepository swgClient = new ZtnaRepository();
        swgClient.fetchProxySettings(companyId, ConfigUtils.getTmZtsaDeviceid()).subscribe(proxySettingResponse -> {
            List<String> topBrowsers = proxySettingResponse.data.android.topBrowsers;
            if (topBrowsers != null) {
                if (s != null) {
                    s.onTopBrowsersUpdate(proxySettingResponse.data.android.topBrowsers);
                }
            }
            swgClient.fetchPacFile().subscribe(pacFile -> {
                startWithPacFileUri(s, pacFile);
            }, pacFail -> {
                XLog.nt().st(10).w("retrieve PAC FILE fail: " + pacFail.getMessage());
                if (s != null) {
                    s.onStartFail(103);
                }
            });
        }, error -> {
            XLog.e("retrieve proxy config fail: " + error.getMessage());
            if (error instanceof HttpException) {
                int code = ((HttpException) error).code();
                if (code == 425) {
                    XLog.e("swg business error");
                    if (s != null) {
                        s.onStartFail(533);
                    }
                } else if (code == 400) {
                    XLog.e("swg  error 400");
                    if (s != null) {
                        s.onStartFail(301);
                    }
                } else if (code == 404) {
                    XLog.e("swg  error 404");
                    if (s != null) {
                        s.onStartFail(303);
                    }
                } else if (code == 500) {
                    XLog.e("swg  error 500");
                    if (s != null) {
                        s.onStartFail(302);
                    }
                } else {
                    XLog.e("swg error: %d", code);
                    if (s != null) {
                        s.onStartFail(900 + code);
                    }
                }
            }
            else {
                if (s != null) {
                    s.onStartFail(900);
                }
            }
        });
    }
}
