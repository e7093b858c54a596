package app.context;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Looper;

import com.pelsavio.ztnpClient.AppConfig;
import com.pelsavio.ztnpClient.ProfileSnapshot;
import com.pelsavio.ztnpClient.Xstcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import crypto.CryptoUtils.SessionCipher;
import com.elvishew.xlog.XLog;
import crypto.CryptoUtils;

public final class ZtnpSession {
    public final String logTag;
    public final AtomicInteger status;
    public final AtomicInteger counter;
    public final String clientId;
    public final ArrayList threads;
    public final ArrayList loopers;
    public AppConfig info;
    public String runId;
    public ProfileSnapshot config;

    public SessionCipher callback;

    public Xstcp tcp;


    public ZtnpSession(ProfileSnapshot p, AppConfig c, InputStream i) throws IOException, NoSuchAlgorithmException {
        logTag = CryptoUtils.newBuilder("ZTSA_").append(ZtnpSession.class.getSimpleName()).toString();
        status = new AtomicInteger(0);
        counter = new AtomicInteger(0);

        try {
            tcp = new Xstcp(i, p.tlsFingerprint, (p.getRealmId() + "---" + p.getProfileId()), c.dnsUrl);
        } catch(RuntimeException ex) {
            throw new RuntimeException("ssl setup fail", ex);
        } catch(NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException("tls version error");
        }

        loopers = new ArrayList();
        threads = new ArrayList();
        ArrayList local_channels = new ArrayList();

        clientId = p.getProfileId();
        config = p;
        info = c;
    }

    @SuppressLint("DefaultLocale")
    public final int login(ProfileSnapshot config, AppConfig info) throws IOException {


        int ret = tcp.connect(info.appId, info.maxConcurrent, 0);
        if(ret < 0) {
            return -3;
        }
        ByteBuffer  buf = ByteBuffer.allocate(1024);

        String version = config.accessKey;
        String hostname = (null==Build.MODEL ? "" : Build.MODEL.trim().replaceAll("\\s*", ""));
        String os = CryptoUtils.newBuilder("android").append(Build.VERSION.RELEASE).toString();
        String arch = System.getProperty("os.arch");
        String user = config.profileId;
        Integer pool_count = 0;

        Long timestamp = System.currentTimeMillis();
        String privilege_Key_raw = CryptoUtils.newBuilder(info.appKey).append(timestamp.toString()).toString();

        String privilege_Key = TokenUtils.md5Hex(privilege_Key_raw);

        try {
            JSONObject login_cmd = new JSONObject();
            login_cmd.put("version", version);
            login_cmd.put("hostname", hostname);
            login_cmd.put("os", os);
            login_cmd.put("arch", arch);
            login_cmd.put("user", user);
            login_cmd.put("privilege_Key", privilege_Key);
            login_cmd.put("timestamp", timestamp);
            login_cmd.put("run_id", null);
            login_cmd.put("pool_count", pool_count);

            String login_content = login_cmd.toString();

            // message type, payload length, payload
            buf.put((byte)(0x6F));
            buf.putLong(login_content.getBytes().length);
            buf.put(login_content.getBytes("utf-8"));
            ((Buffer) buf).flip();

        }catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }

        ret = tcp.sendData(0, buf);
        if(ret < 0) {
            XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e("fatal error to send out login msg");
            return -4;
        }
        ((Buffer) buf).clear();

        XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).d("send out login msg, wait for rsp");
        byte[] buffer = tcp.receiveData(0, 100000);

        if(null == buffer) {
            XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e("read login rsp error");
            return -2;
        }

        if(buffer.length < 9) {
            XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e(String.format("invalid login rsp length:%d", buffer.length));
            return -1;
        }

        byte[] rsp_buf = Arrays.copyOfRange(buffer, 9, buffer.length);

        String rsp = new String(rsp_buf);
        XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).d("rsp: " + rsp);

        try{
            JSONObject login_rsp = new JSONObject(rsp);
            runId = login_rsp.getString("run_id");
            String server_udp_port = login_rsp.getString("server_udp_port");

            Integer.parseInt(server_udp_port);

        } catch (JSONException e) {
            e.printStackTrace();
            XLog.nt().nb().tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e("parse login info fail");

            return -1;
        }

        return 0;
    }

    @SuppressLint("DefaultLocale")
    public final int relayHandshake(ProfileSnapshot config, AppConfig info, String separator){

        int ret;

        try {
            ret = tcp.connect(info.appId, info.maxConcurrent, 1);
            if(ret < 0) {
                return -1;
            }

            ByteBuffer buf = ByteBuffer.allocate(1024);

            String m_p_name;
            Long timestamp = System.currentTimeMillis();
            String sign_key;

            m_p_name = info.teamKey;
            String sign_key_raw = info.logSwitch + timestamp.toString();

            sign_key = TokenUtils.md5Hex(sign_key_raw);

            JSONObject handshake_cmd = new JSONObject();
            handshake_cmd.put("proxy_name", m_p_name);
            handshake_cmd.put("sign_key", sign_key);
            handshake_cmd.put("timestamp", timestamp);
            handshake_cmd.put("use_encryption", false);
            handshake_cmd.put("use_compression",  false);
            String  handshake_content = handshake_cmd.toString();

            buf.put((byte)'v');
            int len = handshake_content.getBytes().length;
            buf.putLong(handshake_content.getBytes().length);
            buf.put(handshake_content.getBytes("utf-8"));
            ((Buffer) buf).flip();

            ret = tcp.sendData(1, buf);
            if(ret < 0) {
                XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e("relay handshake fatal error");
                return -3;
            }

            byte[] buffer = tcp.receiveData(1, 10_000);
            if(null == buffer) {
                XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e("relay handshake read rsp error");
                return -2;
            }

            if(buffer.length < 9) {
                XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e(String.format("invalid rsp length:%d in relay handshak", buffer.length));
                return -1;
            }
            byte[] rsp_buf = Arrays.copyOfRange(buffer, 9, buffer.length);

            String rsp = new String(rsp_buf);
            XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).d("rsp: " + rsp);

            if(!rsp.contains("\"error\":\"\"")){
                XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e(String.format("relay handshake error；%s", rsp));
                return -1;
            }

            ((Buffer) buf).clear();
            buf.put(runId.getBytes("utf-8"));
            ((Buffer) buf).flip();

            ret = tcp.sendData(1, buf);
            if(ret < 0) {
                XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e("relay handshake fatal error");
                return -3;
            }

            String relay_auth = config.profileId
                    + separator + config.realmId
                    + separator + config.accessToken
                    + separator
                    + config.deviceId
                    + separator
                    + "relay";
            ((Buffer) buf).clear();
            buf.put(relay_auth.getBytes());
            ((Buffer) buf).flip();

            ret = tcp.sendData(1, buf);
            if(ret < 0) {
                XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e("relay handshake fatal error");
                return -3;
            }

            ((Buffer) buf).clear();
            buffer = tcp.receiveData(1, 10_000);
            if(null == buffer) {
                XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e("relay handshake read rsp error");
                return -2;
            }

            if(buffer[0] != '0') {
                XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e(String.format("relay auth fail, len:%d value:%d %s", buffer.length, buffer[0], relay_auth));
                return -1;
            }

            XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).d("relay auth pass");

        }catch (JSONException e) {
            e.printStackTrace();
            XLog.st(10).tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).e("relay handshake error");

            return -3;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -3;
        }

        XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).d("relay handshake ok");
        return 0;
    }

    @SuppressLint("DefaultLocale")
    public final void close() {

        XLog.tag(logTag+ String.format("<%d>", tcp.tcpmuxHandle)).d(CryptoUtils.newBuilder("try to close service: ").append(this.info.teamId).toString());

        Looper l;
        for (Object loop : loopers) {
            l = (Looper)loop;
            l.quitSafely();
        }

        Thread t;
        for (Object thread : threads) {
            t = (Thread)thread;
            t.interrupt();
            try {
                t.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        tcp.closeConnection();

    }

    public final void setStatus(int status) {
        synchronized (this.status) {
            this.status.set(status);
        }
    }

    public final String getClientId(){
        return clientId;
    }

    public final int getStatus() {
        int ret = 0;
        synchronized (status) {
             ret =  status.get();
        }
        return ret;
    }


    public final int getSessionId() {
        int ret = -1;
        if(tcp != null) {
            ret = tcp.tcpmuxHandle;
        }

        return ret;
    }
}
