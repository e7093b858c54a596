/*
 * Implements the client entry points on top of ZtnpConnService and the ZTNA API. start registers
 * the device, reports the token, then fetches app info and saves its client ini as ztnp_config.ini
 * in the app's files directory. Outcomes reach the caller only through the callback, with 301 for
 * failed registration and 302 for a failed app info fetch, while start itself returns 0. Packets
 * pass through ZtnpConnService's static queues.
 */
package app.context;

import android.content.Context;

import app.api.ZtnaRepository;

import com.pelsavio.tmws.android.agent.ConfigUtils;
import com.pelsavio.ztnpClient.ZtnpClient;
import com.pelsavio.ztnpClient.ZtnpConnManageService;
import com.pelsavio.ztnpClient.ZtnpConnService;
import com.pelsavio.ztnpClient.ZtnpServiceCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import com.elvishew.xlog.XLog;
import crypto.CryptoUtils;

public final class ZtnpClientImpl extends ZtnpClient {
    public static final ZtnpClientImpl INSTANCE = new ZtnpClientImpl();


    @Override
    public final int start(Context context, String userId, String deviceId, String tenantId, String cookieContent, ZtnpServiceCallback callback) {
        ConfigUtils.setCookie(cookieContent);
        ConfigUtils.setZtnaHost(tenantId);
        var api = new ZtnaRepository();
        api.registerDevice(userId, deviceId)
                .subscribe(deviceInfoResponse -> {
                    if (null != callback) {
                        callback.onTokenUpdate(ConfigUtils.getTmZtnpToken());
                    }
                    api.fetchAppInfo(userId, deviceId).subscribe(appInfoResponse -> {
                        XLog.i(CryptoUtils.newBuilder("get appinfo: ").append(appInfoResponse.tunnel_info.ztnp_client_ini).toString());
                        // FileOutputStream truncates any existing file, and getFD().sync() forces
                        // the written bytes to the device before close.
                        FileOutputStream fileOutputStream = new FileOutputStream(new File(context.getFilesDir(), "ztnp_config.ini"));
                        fileOutputStream.write(appInfoResponse.tunnel_info.ztnp_client_ini.getBytes());
                        fileOutputStream.flush();
                        fileOutputStream.getFD().sync();
                        fileOutputStream.close();
                    }, throwable -> {
                        XLog.e(CryptoUtils.newBuilder("retrieve appinfo fail: ").append(throwable.getMessage()).toString());
                        if (null != callback) {
                            callback.onStartFail(302);
                        }
                    });
                }, throwable -> {
                    XLog.e(CryptoUtils.newBuilder("retrieve token fail: ").append(((Throwable) throwable).getMessage()).toString());
                    if (null != callback) {
                        callback.onStartFail(301);
                    }
                });


        return 0;
    }

    @Override
    public final int startFast(Context context, String userId, String deviceId, String tenantId, ZtnpServiceCallback callback) {
        // Only checks that a token is stored. An empty one reports onTokenExpire and returns -1;
        // any other returns 0 with no further work.
        if (ConfigUtils.getTmZtnpToken().equals("")){
            if(null != callback){
                callback.onTokenExpire();
            }
            return -1;
        }
        return 0;
    }

    @Override
    public final void stop(Context context) {
        ZtnpConnManageService.stopService(context);
    }

    @Override
    public final ByteBuffer pollPacket() {
        return ZtnpConnService.pollPacket();
    }

    @Override
    public final void pushPacket(ByteBuffer packet) {
        ZtnpConnService.outgoingPackets.offer(packet);
    }
}
