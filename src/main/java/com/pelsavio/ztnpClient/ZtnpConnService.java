package com.pelsavio.ztnpClient;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.pelsavio.tmws.android.agent.ConfigUtils;
import com.pelsavio.tmws.android.agent.model.InactiveConfigResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.ini4j.Ini;
import org.json.JSONException;
import org.json.JSONObject;

import app.context.ServiceShutdownTask;
import app.context.ServiceStartTask;
import app.context.ZtnpSession;
import app.context.AppContextHolder;
import app.context.IpAddressMapper;
import app.context.DomainCache;
import app.context.IpConvert;
import app.context.TokenUtils;
import crypto.CryptoUtils;
import app.ipc.RemoteCallback;
import app.api.ZtnaRepository;
import app.api.ZtnaRepositoryProvider;
import app.api.ZtnaDataSource;
import com.elvishew.xlog.XLog;

import retrofit2.HttpException;

/**
 * onCreate builds the ingress, monitor and active handler threads before any start intent is
 * handled, so those handlers are non-null when startService and monitorServices use them;
 * pingHandler, in contrast, is assigned only inside a successful startService.
 */
public class ZtnpConnService extends Service {
    /**
     * Returned by every onBind call, so all bound clients in this process reach the same running
     * instance through it.
     */
    public final LocalBinder binder = new LocalBinder();
    // Last ScanDao supplied.
    public ProfileSnapshot ToScan;
    // flag of all ztnp services start
    public Boolean servicesStarted = Boolean.valueOf(false);
    // packets to be written to the tunnel interface
    public static final LinkedBlockingQueue<ByteBuffer> tunnelPackets = new LinkedBlockingQueue<>();
    // packets for relay
    public static final LinkedBlockingQueue<ByteBuffer> outgoingPackets = new LinkedBlockingQueue<>();
    /**
     * Each message carries a service name in obj, and IngressCallback starts one dedicated read
     * thread for it; PingCallback also borrows this handler, but only to obtain Message objects.
     */
    public volatile CallbackHandler ingressHandler = null;
    /**
     * Replaced by each successful startService, so it always points at the ping looper of the
     * session started most recently.
     */
    public volatile CallbackHandler pingHandler = null;
    /**
     * Accepts only what=0; the first message is sent when every expected session is up, and
     * monitorServices then re-posts it every 3 seconds until it returns early.
     */
    public volatile CallbackHandler monitorHandler = null;
    // retrieves the inactive config periodically
    public volatile CallbackHandler activeHandler = null;
    /**
     * Together with inactiveTimeout (in minutes), decides whether each forwarded outgoing packet
     * re-arms inactiveTimer; both fields change only in applyInactiveConfig, under inactiveLock.
     */
    public volatile boolean inactiveEnabled = false;
    // inactive check interval - min
    public volatile int inactiveTimeout = 30;
    // vip - services mapping
    public final ConcurrentHashMap<Integer, String> vipMap = new ConcurrentHashMap<>();
    // keep all started ztnp services
    public final ConcurrentHashMap<String, ZtnpSession> servicesById = new ConcurrentHashMap<>();
    /**
     * Incremented once per monitorServices pass; every 100th pass, roughly every 300 seconds at
     * the 3-second period, also refreshes app info.
     */
    public final AtomicInteger checkCounter = new AtomicInteger(0);
    /**
     * One shared java.util.Timer: the start of the last-flagged service arms it when some sessions
     * are still missing, and it is cancelled once all sessions are up; a cancelled Timer accepts
     * no new tasks.
     */
    public final Timer serviceCheckTimer = new Timer();
    /**
     * Re-armed by replacing it with a new Timer each time, because a cancelled Timer cannot be
     * scheduled again; read and written only under inactiveLock.
     */
    public Timer inactiveTimer;
    /**
     * Base log tag; session-specific messages append the mux handle or session id in angle
     * brackets.
     */
    public static final String logTag = "ZTSA_" + "ZtnpConnService";
    /**
     * Serialises certificate decoding and ZtnpSession construction across concurrent startService
     * calls; login and handshake run outside the lock.
     */
    public final Object loadLock = new Object();
    /**
     * Guards inactiveTimer together with the inactiveEnabled and inactiveTimeout pair, so a config
     * change cannot interleave with a re-arm from runOutgress.
     */
    public final Object inactiveLock = new Object();

    /**
     * Every use copies this into a local and checks it for null, so events are silently skipped
     * while no client is registered; a RemoteException from any call is only printed.
     */
    public static RemoteCallback remoteCallback = null;
    /**
     * Keyed by the KEY_CONN_NAME of each start intent; monitorServices falls back to this
     * AppConfig when fetching a fresh config returns an empty string.
     */
    public HashMap<String, AppConfig> connConfigs;

    // for multiple service
    public int serviceNum;
    /**
     * Holds the loopers of the ingress, monitor and active handler threads created in onCreate.
     */
    public ArrayList<Looper> loopers;
    /**
     * Holds the outgress thread from onCreate plus each ingress read thread that IngressCallback
     * starts on the ingress looper.
     */
    public ArrayList<Thread> threads;

    /**
     * Gives in-process clients direct access to this service object after binding, instead of an
     * IPC interface.
     */
    public final class LocalBinder extends Binder {
        /**
         * Same-process clients call this on the binder they receive to get the running instance.
         */
        public final ZtnpConnService getService$app_aarch64Release() {
            return ZtnpConnService.this;
        }
    }

    /**
     * Fires once, inactiveTimeout minutes after it was last scheduled by applyInactiveConfig or
     * runOutgress, and asks the client to log out with code 109.
     */
    public static final class InactiveTimerTask extends TimerTask {
        @Override
        public final void run() {
            XLog.tag(ZtnpConnService.logTag).i("inactive timer triggered");
            RemoteCallback callback = ZtnpConnService.remoteCallback;
            if (callback != null) {
                try {
                    callback.onForceLogout(109);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Strategy invoked by CallbackHandler, letting each looper get its own message logic without a
     * separate Handler subclass.
     */
    public interface MessageCallback {
        void handle(Message msg);
    }

    /**
     * Forwards every message on its looper to the given callback; the ingress, ping, monitor and
     * active roles all use this one class.
     */
    public final class CallbackHandler extends Handler {
        public MessageCallback callback;

        public CallbackHandler(Looper looper, MessageCallback cb) {
            super(looper);
            this.callback = cb;
        }

        @Override
        public final void handleMessage(Message msg) {
            // Runs on the looper thread passed to the constructor, so a slow callback delays later
            // messages queued to the same looper.
            this.callback.handle(msg);
        }
    }

    /**
     * msg.obj must be the service name String; every message, including those from restarts,
     * starts a new thread that runs runIngress for that name.
     */
    public final class IngressCallback implements MessageCallback {
        @Override
        public final void handle(Message msg) {
            XLog.tag(ZtnpConnService.logTag).i("ingress thread recv a msg");
            String serviceName = (String) msg.obj;
            // Carries the service name to the new thread; runIngress looks the session up again by
            // that name in servicesById.
            final class IngressRunner implements Runnable {
                public String serviceName;

                @Override
                public final void run() {
                    ZtnpConnService.this.runIngress(this.serviceName);
                }
            }
            IngressRunner runner = new IngressRunner();
            runner.serviceName = serviceName;
            Thread thread = new Thread(runner, "ztnp doingress-" + serviceName);
            thread.start();
            // Kept so the shutdown path can reach ingress threads through this service's threads
            // list.
            ZtnpConnService.this.threads.add(thread);
        }
    }


    /**
     * Reads and discards everything arriving on channel 0, the channel pings are sent on. The
     * first read is treated as the IV and only logged, and later reads are logged by size. A null
     * read sets status 107 and ends the loop, which in turn stops the ping loop, because
     * PingCallback re-posts only while status is 1.
     */
    public static final class PongRunnable implements Runnable {
        /**
         * Set to false when an exception ends the loop; otherwise the loop ends only on a null
         * read.
         */
        public Boolean running = Boolean.valueOf(true);
        public ZtnpSession relay;

        public PongRunnable(ZtnpSession relay) {
            this.relay = relay;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public final void run() {
            byte[] buf;
            try {
                XLog.tag(ZtnpConnService.logTag + String.format("<%d>", Integer.valueOf(this.relay.tcp.tcpmuxHandle))).i("pong thread start run");
                boolean started = false;
                while (this.running.booleanValue()) {
                    // Blocking read on channel 0; null is how the session reports a failed read.
                    buf = this.relay.tcp.receiveData(0, 0);
                    if (buf == null) {
                        XLog.tag(ZtnpConnService.logTag + String.format("<%d>", Integer.valueOf(this.relay.tcp.tcpmuxHandle))).w("pong thread recv fail");
                        // Marks the session as failed, so the next monitorServices pass treats it
                        // as needing a restart.
                        this.relay.setStatus(107);
                        break;
                    } else if (started) {
                        XLog.tag(ZtnpConnService.logTag + String.format("<%d>", Integer.valueOf(this.relay.tcp.tcpmuxHandle))).d("get %d bytes from LOGIN mux channel", buf.length);
                    } else {
                        // the first data read is the iv
                        started = true;
                        Log.d(ZtnpConnService.logTag, "continue to get data after get iv");
                    }
                }
                XLog.tag(ZtnpConnService.logTag + String.format("<%d>", Integer.valueOf(this.relay.tcp.tcpmuxHandle))).e("pong thread exist");
            } catch (Exception e) {
                // An ordinary exception ends the thread quietly after logging, without changing
                // the session status.
                this.running = Boolean.valueOf(false);
                XLog.tag(ZtnpConnService.logTag + String.format("<%d>", Integer.valueOf(this.relay.tcp.tcpmuxHandle))).e("pong thread exist");
            } catch (Throwable th2) {
                XLog.tag(ZtnpConnService.logTag + String.format("<%d>", Integer.valueOf(this.relay.tcp.tcpmuxHandle))).e("pong thread exist");
                throw th2;
            }
        }
    }

    /**
     * Ignores any message whose what is not 0; monitorServices itself schedules the next what=0
     * message.
     */
    public final class MonitorCallback implements MessageCallback {
        @Override
        public final void handle(Message msg) {
            if (msg.what == 0) {
                monitorServices(ZtnpConnService.this);
            }
        }
    }

    public final class ActiveCallback implements MessageCallback {
        /**
         * Created once with the callback in onCreate and reused for every inactive-config request.
         */
        public ZtnaRepository tokenApi = (ZtnaRepository) new ZtnaRepositoryProvider().create();

        @Override
        public final void handle(Message msg) {
            if (msg.what == 0) {
                // Runs on the active looper; retrieveInactiveConfig re-posts what=0 itself, which
                // keeps this polling loop going.
                retrieveInactiveConfig(tokenApi);
            }
        }
    }

    /**
     * msg.obj is the session. With what=0 (the first ping after start), it builds a new
     * SessionCipher from appKey and sends the encrypted ping twice; with what=1 (later pings), it
     * sends once. Any send failure sets status 105 and any exception stops the loop. Otherwise,
     * while status stays 1, it re-posts itself as what=1 after 30 seconds.
     */
    public final class PingCallback implements MessageCallback {
        @Override
        @SuppressLint("DefaultLocale")
        public final void handle(Message msg) {
            ZtnpSession srv = (ZtnpSession) msg.obj;
            try {
                if (msg.what == 0) {
                    // The cipher is stored on the session, so each later ping reuses the cipher
                    // state created here.
                    srv.callback = new CryptoUtils.SessionCipher(srv.info.appKey);
                    XLog.e("ztnp token updated");
                }
                ByteBuffer pkg = ByteBuffer.allocate(1024);
                long timestamp = System.currentTimeMillis();
                // The token is derived from appKey and the millisecond timestamp, and the same
                // timestamp is sent alongside it so the receiver can check the pair.
                String token = TokenUtils.buildToken(srv.info.appKey, timestamp);
                JSONObject obj = new JSONObject();
                obj.put("privilege_Key", token);
                obj.put("timestamp", timestamp);
                String ping = obj.toString();
                // make length 87
                int len = 87 - ping.length();
                // Pads the JSON to exactly 87 characters: for example, an 80-character ping gives
                // len 7 and seven spaces. A ping longer than 87 gives a negative array size; the
                // generic catch then ends the ping loop without sending.
                byte[] spaces = new byte[len];
                Arrays.fill(spaces, (byte) 0x20);
                int split = ping.indexOf(":");
                String spaceStr = new String(spaces);
                // Spaces go just before the first colon, which follows the first key, so the
                // result is still valid JSON (whitespace between a key and its colon).
                String newPing = ping.substring(0, split) + spaceStr + ping.substring(split);
                XLog.i("ping len:%d", newPing.length());
                // Frame layout: one type byte 0x68, an 8-byte big-endian length (ByteBuffer's
                // default order), then the padded JSON. For the 87 ASCII characters this totals 96
                // bytes, well inside the 1024 allocated.
                pkg.put((byte) 0x68);
                pkg.putLong(newPing.getBytes().length);
                pkg.put(newPing.getBytes("utf-8"));
                // Switches the buffer to read mode so remaining() equals the frame size copied
                // into orig.
                pkg.flip();
                Log.d(ZtnpConnService.logTag + String.format("<%d><%d>", new Object[]{Long.valueOf(Thread.currentThread().getId()), Integer.valueOf(srv.tcp.tcpmuxHandle)}), String.format("make ping pkg:%d", new Object[]{Integer.valueOf(pkg.remaining())}));
                // encrypt with the session cipher
                byte[] orig = new byte[pkg.remaining()];
                pkg.get(orig, 0, orig.length);
                // orig is kept unencrypted so the what=0 path can run the same plaintext through
                // the cipher a second time.
                byte[] buf = srv.callback.process(orig);
                // Pings go out on channel 0; a negative return means the send failed, and the loop
                // stops without re-posting.
                if (srv.tcp.sendData(0, ByteBuffer.wrap(buf)) < 0) {
                    XLog.e("send ping fail");
                    srv.setStatus(105);
                    return;
                }
                if (msg.what == 0) {
                    // On the first ping a second encrypted copy is sent; it is logged as following
                    // the IV.
                    byte[] b2 = srv.callback.process(orig);
                    if (srv.tcp.sendData(0, ByteBuffer.wrap(b2)) < 0) {
                        XLog.e("send ping fail");
                        srv.setStatus(105);
                        return;
                    }
                    XLog.tag(ZtnpConnService.logTag).i(String.format("send a ping out:%d-%d after send iv", new Object[]{Integer.valueOf(b2.length), Integer.valueOf(orig.length)}));
                }
            } catch (JSONException e) {
                XLog.tag(ZtnpConnService.logTag).e("json error in ping");
                return;
            } catch (UnsupportedEncodingException e2) {
                XLog.tag(ZtnpConnService.logTag).e("encoding error in ping");
                return;
            } catch (Exception e3) {
                XLog.tag(ZtnpConnService.logTag).e("exception in ping");
                return;
            }

            // The status is checked after sending, so a session that failed elsewhere (for example
            // in ingress or pong) stops being pinged.
            if (srv.getStatus() != 1) {
                XLog.tag(ZtnpConnService.logTag).w("service disconnected, ping thread stop self");
                return;
            }

            // The message comes from ingressHandler, but sendMessageDelayed sets its target to
            // pingHandler, read at this moment, so it runs on the most recently started ping
            // looper, still carrying srv in obj.
            Message pingMsg = ZtnpConnService.this.ingressHandler.obtainMessage();
            pingMsg.obj = srv;
            pingMsg.what = 1;
            ZtnpConnService.this.pingHandler.sendMessageDelayed(pingMsg, 30000L);
        }
    }

    /**
     * Reads channel 1 of the named session into a 65535-byte buffer and splits it into frames.
     * Each frame has a 2-byte little-endian length (covering the 3-byte header) followed by a type
     * byte: a 3-byte frame of type 1 is a keepalive, a 7-byte frame of type 2 is a forced logout,
     * and a frame longer than 7 bytes of type 3 carries notification text. Every other frame holds
     * an IPv4 packet, which is rewritten and queued to tunnelPackets. The loop exits when status
     * is no longer 1, on a failed read (102), on an overflow or bad length (104), or on an
     * IOException (107).
     */
    @SuppressLint("DefaultLocale")
    public final void runIngress(String serviceName) {
        // Returns quietly when the name was never registered or was already replaced and removed.
        ZtnpSession relay = this.servicesById.get(serviceName);
        if (relay == null) {
            XLog.tag(logTag).e("can't get ztnpservice from: " + serviceName);
            return;
        }

        String ingTAG = String.format("ZTSA_doIngess<%d>", Integer.valueOf(relay.getSessionId()));

        XLog.tag(ingTAG).i("doingress of service:[%s] thread start", serviceName);
        byte[] recv;
        try {
            // The capacity matches the largest length the 2-byte frame header can express, so one
            // whole frame always fits once earlier frames are consumed.
            ByteBuffer reads = ByteBuffer.allocate(65535);
            IpAddressMapper.mapNameToFakeIp(serviceName);
            readLoop:
            while (true) {
                // Checked before every blocking read, so a status change made by the monitor, ping
                // or pong threads ends this thread after at most one more read.
                if (relay.getStatus() != 1) {
                    XLog.tag(ingTAG).w("ingress of %s exit due status change to:%d", serviceName, relay.getStatus());
                    break;
                }

                // Reads channel 1, the data channel runOutgress writes to; null means the read
                // failed.
                recv = relay.tcp.receiveData(1, 0);
                if (recv == null) {
                    XLog.tag(ingTAG).w("ingress of %s exit due work conn read fail", serviceName);
                    relay.setStatus(102);
                    break;
                }

                // Here need is the read position left by the previous parse. Only the initial
                // empty buffer (write mode, position 0, limit 65535) skips compact. For example,
                // 100 bytes read with a 60-byte frame consumed leaves position 60 and 40 bytes
                // pending; compact moves those 40 bytes to the start and resumes writing at
                // position 40.
                int need = reads.position();
                boolean noCpmpact = false;
                if (need > 0) {
                    noCpmpact = true;
                } else if (reads.position() == 0 && reads.remaining() != 65535) {
                    noCpmpact = true;
                }
                if (noCpmpact) {
                    reads.compact();
                    XLog.tag(ingTAG).i("switch back to write mode, position:%d", new Object[]{Integer.valueOf(reads.position())});
                }
                Log.d(ingTAG, String.format("insert new data at position: %d", new Object[]{Integer.valueOf(reads.position())}));

                try {
                    // Throws when the pending bytes plus the new read exceed 65535, for example
                    // 65000 pending and 1000 new; this is treated as a fatal framing error (status
                    // 104).
                    reads.put(recv);
                } catch (Exception e) {
                    XLog.tag(ingTAG).w("ingress recv pkg[%d - %d - %d] error: %s", reads.position(), reads.remaining(), recv.length, e.getMessage());
                    XLog.tag(ingTAG).e(e);
                    relay.setStatus(104);
                    break;
                }
                Log.d(ingTAG, String.format("get pkg from relay channel:%d", new Object[]{Integer.valueOf(recv.length)}));

                // Switches back to read mode, covering every unparsed byte from the start of the
                // buffer.
                reads.flip();
                while (true) {
                    need = reads.remaining();
                    // Fewer than 3 bytes cannot hold a frame header; the outer loop compacts and
                    // reads more.
                    if (need < 3) {
                        continue readLoop;
                    }
                    // Little-endian length read without moving position: bytes 0x2C then 0x01 give
                    // 44 + 256 = 300.
                    int tag = reads.get(reads.position()) & 255;
                    tag += (reads.get(reads.position() + 1) & 255) * 256;
                    XLog.tag(ingTAG).i("ingress recv %d - %d position: %d", new Object[]{Integer.valueOf(need), Integer.valueOf(tag), Integer.valueOf(reads.position())});
                    // A length below the 3-byte header cannot be advanced past, so parsing stops
                    // instead of looping forever.
                    if (tag < 3) {
                        XLog.tag(ingTAG).w("ingress of %s exit due invalid pkg length:%d", serviceName, Integer.valueOf(tag));
                        relay.setStatus(104);
                        break readLoop;
                    }
                    // Partial frame: waits for more data, keeping the bytes already received.
                    if (need < tag) {
                        XLog.tag(ingTAG).i("invalid pkg %d - %d", Integer.valueOf(need), Integer.valueOf(tag));
                        continue readLoop;
                    }
                    // check for keep alive msg
                    if (tag == 3 && reads.get(reads.position() + 2) == (byte) 1) {
                        Log.d(ingTAG, "recev ping");
                        // A keepalive frame is only its 3-byte header, so skipping 3 bytes moves
                        // to the next frame.
                        reads.position(reads.position() + 3);
                        continue;
                    }
                    // Only the header of this 7-byte frame is examined; all 7 bytes are skipped
                    // after the client is asked to log out with code 108.
                    if (tag == 7 && reads.get(reads.position() + 2) == (byte) 2) {
                        XLog.tag(ingTAG).b().i("get force logout cmd");
                        RemoteCallback fnProxy = ZtnpConnService.remoteCallback;
                        if (fnProxy != null) {
                            try {
                                fnProxy.onForceLogout(108);
                            } catch (RemoteException e2) {
                                e2.printStackTrace();
                            }
                        }
                        reads.position(reads.position() + 7);
                        continue;
                    }
                    if (tag > 7 && reads.get(reads.position() + 2) == (byte) 3) {
                        // The text runs from offset 7 to the end of the frame, so a 12-byte frame
                        // yields 5 bytes; array() indexes match positions because the buffer was
                        // created by allocate with offset 0.
                        byte[] content = Arrays.copyOfRange(reads.array(), reads.position() + 7, reads.position() + tag);

                        String msg = new String(content);
                        XLog.tag(ingTAG).b().i("get notification msg: " + msg);
                        RemoteCallback fnProxy = ZtnpConnService.remoteCallback;
                        if (fnProxy != null) {
                            try {
                                fnProxy.onNotify(msg);
                            } catch (RemoteException e22) {
                                e22.printStackTrace();
                            }
                        }
                        reads.position(reads.position() + tag);
                        continue;
                    }

                    // Skips the header and marks the start of the IP packet. Every later exit does
                    // reset() then position + tag - 3: with the frame at P, reset gives P + 3, and
                    // adding tag - 3 lands on P + tag, the next frame.
                    reads.position(reads.position() + 3);
                    reads.mark();
                    Ip4Packet header;
                    try {
                        // Parsing advances reads; an unparsable packet only skips this frame and
                        // keeps the thread running.
                        header = new Ip4Packet(reads);
                    } catch (RuntimeException e3) {
                        XLog.tag(ingTAG).w("drop non ipv4 package");
                        reads.reset();
                        reads.position((reads.position() + tag) - 3);
                        continue;
                    }
                    Log.d(ingTAG, String.format("recv pkg %s <- %s", header.ip4Header.destinationAddress.getHostAddress(), header.ip4Header.sourceAddress.getHostAddress()));

                    // Sized to all remaining bytes, so at least this frame fits. A limit of 0
                    // means "not rewritten", which sends the original packet to the tunnel
                    // unchanged.
                    ByteBuffer result = ByteBuffer.allocate(need);
                    if (header.isUdp()) {
                        long srcIp = (long) IpConvert.ipToInt(header.ip4Header.sourceAddress.getHostAddress());
                        // DNS responses are accepted only for ids that runOutgress registered with
                        // DomainCache.addEntry; any other response is dropped.
                        if (header.udpHeader.dnsMessage != null) {
                            if (!DomainCache.containsEntry(header.udpHeader.dnsMessage.getId())) {
                                XLog.tag(ingTAG).w("no match dns id:%d", Integer.valueOf(header.udpHeader.dnsMessage.getId()));
                                reads.reset();
                                reads.position((reads.position() + tag) - 3);
                                continue;
                            }
                            XLog.tag(ingTAG).d("Recv a dns rsp");
                            if (header.udpHeader.dnsMessage.isNoError()) {
                                // The id is removed once a successful response is handled, so a
                                // duplicate reply with the same id is dropped later.
                                DomainCache.removeEntry(header.udpHeader.dnsMessage.getId());

                                Integer original;
                                byte[] bytes;
                                if (header.udpHeader.dnsMessage.getAnswerCount() > 0) {
                                    Iterator<Ip4Packet.UdpHeader.DnsMessage.DnsRecord> it = header.udpHeader.dnsMessage.answers.iterator();
                                    boolean changed = false;
                                    while (it.hasNext()) {
                                        Ip4Packet.UdpHeader.DnsMessage.DnsRecord record = it.next();
                                        // Only A records (type 1) are rewritten. A real address
                                        // inside a registered prefix is left as is; any other
                                        // address becomes an existing or newly allocated fake IP.
                                        // vipMap then records this service, so runOutgress can
                                        // route traffic for that fake IP back to this session.
                                        if (record.getType() == 1) {
                                            Long realIP = record.getIpAddress();
                                            if (IpAddressMapper.lookupPrefix(realIP.intValue()) != null) {
                                                XLog.tag(ingTAG).i("get dns rsp of registered real ip:%s", new Object[]{IpConvert.intToIp(realIP)});
                                                continue;
                                            }
                                            int getFakeIp = IpAddressMapper.getFakeIp(realIP.intValue());

                                            if (getFakeIp == -1) {
                                                int newIp = IpAddressMapper.allocateFakeIp(realIP.intValue());
                                                XLog.tag(ingTAG).i("dispath a new vip:%s for rip:%s", new Object[]{IpConvert.intToIp(newIp), IpConvert.intToIp(realIP)});
                                                record.writeIpAddress(newIp);
                                                this.vipMap.put(newIp, serviceName);
                                            } else {
                                                XLog.tag(ingTAG).i("get vip:%s from mapped rip:%s", new Object[]{IpConvert.intToIp(getFakeIp), IpConvert.intToIp(realIP)});
                                                record.writeIpAddress(getFakeIp);
                                                this.vipMap.put(Integer.valueOf(getFakeIp), serviceName);
                                            }
                                            changed = true;
                                        }
                                    }
                                    // runOutgress stores the originally queried address as the
                                    // alias when it redirected a query to the gateway. If that
                                    // alias is not the gateway, the reply's source is restored to
                                    // it, so the client sees the answer come from the address it
                                    // asked; a null alias, stored for queries to the tunnel DNS
                                    // address, leaves the source unchanged.
                                    original = DomainCache.lookupAlias(header.udpHeader.dnsMessage.getId());
                                    if (!(original == null || original.intValue() == IpConvert.ipToInt(relay.config.getGatewayId()))) {
                                        Log.d(ingTAG, String.format("dns dst need to be recovered to %s", new Object[]{IpConvert.intToIp(original.intValue())}));
                                        DomainCache.removeAlias(header.udpHeader.dnsMessage.getId());
                                        changed = true;
                                        bytes = BigInteger.valueOf((long) original.intValue()).toByteArray();
                                        header.ip4Header.sourceAddress = InetAddress.getByAddress(bytes);
                                    }
                                    if (changed) {
                                        // Rebuilds the packet with the UDP payload size, which is
                                        // the UDP length minus its 8-byte header.
                                        header.writeUdpPacket(result, header.udpHeader.length - 8);
                                    } else {
                                        result.limit(0);
                                    }
                                } else {
                                    original = DomainCache.lookupAlias(header.udpHeader.dnsMessage.getId());
                                    // Without answers, a rewrite is needed only to restore a
                                    // non-gateway alias; otherwise the original packet is
                                    // forwarded.
                                    if (original == null || original.intValue() == IpConvert.ipToInt(relay.config.getGatewayId())) {
                                        XLog.tag(ingTAG).w("bypass a dns pkg without ans");
                                        result.limit(0);
                                    } else {
                                        Log.d(ingTAG, String.format("dns dst need to be recovered to %s", new Object[]{IpConvert.intToIp(original.intValue())}));
                                        DomainCache.removeAlias(header.udpHeader.dnsMessage.getId());
                                        bytes = BigInteger.valueOf((long) original.intValue()).toByteArray();
                                        header.ip4Header.sourceAddress = InetAddress.getByAddress(bytes);
                                        header.writeUdpPacket(result, header.udpHeader.length - 8);
                                    }
                                    DomainCache.removeEntry(header.udpHeader.dnsMessage.getId());
                                }
                            } else {
                                // Error responses are forwarded unchanged, and their id is
                                // released.
                                XLog.tag(ingTAG).i("bypass unhandled dns rsp");
                                result.limit(0);
                                DomainCache.removeEntry(header.udpHeader.dnsMessage.getId());
                            }
                        } else if (IpAddressMapper.lookupPrefix((int) srcIp) != null) {
                            XLog.tag(ingTAG).i("bypass udp pkg");
                            result.limit(0);
                        } else {
                            int vip = IpAddressMapper.getFakeIp((int) srcIp);
                            Log.d(ingTAG, String.format("get vip:%s from real ip:%s", new Object[]{IpConvert.intToIp(vip), IpConvert.intToIp(srcIp)}));
                            // UDP from a real address with no fake IP assigned has nowhere to go
                            // in the tunnel, so the frame is dropped.
                            if (vip == -1) {
                                XLog.tag(ingTAG).w("drop udp pkg due there is no mapped real ip:%s", IpConvert.intToIp(srcIp));
                                reads.reset();
                                reads.position(reads.position() + tag - 3);
                                continue;
                            }
                            byte[] bAddr = BigInteger.valueOf((long) vip).toByteArray();
                            header.ip4Header.sourceAddress = InetAddress.getByAddress(bAddr);
                            Log.d(ingTAG, String.format("get udp pkg from connecter rip:%s map to vip:%s", new Object[]{IpConvert.intToIp(srcIp), IpConvert.intToIp(vip)}));
                            // The payload size assumes a 20-byte IPv4 header plus an 8-byte UDP
                            // header: totalLength 100 gives 72.
                            header.writeUdpPacket(result, header.ip4Header.totalLength - 28);
                        }
                    } else if (header.isTcp()) {
                        int srcRealIp = IpConvert.ipToInt(header.ip4Header.sourceAddress.getHostAddress());
                        // TCP from a registered prefix keeps its real source and is forwarded
                        // unchanged.
                        if (IpAddressMapper.lookupPrefix(srcRealIp) != null) {
                            result.limit(0);
                        } else {
                            int vip = IpAddressMapper.getFakeIp(srcRealIp);
                            Log.d(ingTAG, String.format("get vip:%s from real ip:%s", new Object[]{IpConvert.intToIp(vip), IpConvert.intToIp(srcRealIp)}));
                            if (vip == -1) {
                                Log.d(ingTAG, String.format("unmaped real ip:%s", new Object[]{IpConvert.intToIp(srcRealIp)}));
                                // An unmapped source is accepted only when it is this session's
                                // gateway; its packets then take the fake IP assigned to the
                                // service name.
                                if (IpConvert.ipToInt(relay.config.getGatewayId()) != srcRealIp) {
                                    XLog.tag(ingTAG).w("drop src ip unmapped tcp pkg");
                                    reads.reset();
                                    reads.position((reads.position() + tag) - 3);
                                    continue;
                                }
                                vip = IpAddressMapper.getFakeIpByName(serviceName);
                                if (vip == -1) {
                                    XLog.tag(ingTAG).w("drop tcp pkg due can't get dispatched ip for incoming msg from connector notify");
                                    reads.reset();
                                    reads.position((reads.position() + tag) - 3);
                                    continue;
                                }
                                XLog.tag(ingTAG).i("get dispathed ip:%s for incoming msg from connector notify", new Object[]{IpConvert.intToIp(vip)});
                            }
                            byte[] header4 = BigInteger.valueOf((long) vip).toByteArray();
                            header.ip4Header.sourceAddress = InetAddress.getByAddress(header4);
                            header.writeTcpPacket(result);
                        }
                    } else {
                        result.limit(0);
                        XLog.tag(ingTAG).i("bypass a non udp nor tcp packet from connector");
                    }

                    if (result.remaining() > 0) {
                        // The rewritten copy is queued; the frame is then skipped in reads using
                        // the mark arithmetic described above.
                        ZtnpConnService.tunnelPackets.offer(result);
                        reads.reset();
                        reads.position((reads.position() + tag) - 3);
                        Log.d(ingTAG, "modify src ip of a pkg from connecter before wrtie to tunnal");
                        continue;
                    }
                    // forward the original package unchanged
                    reads.reset();
                    // copyOfRange gives the tunnel its own array, independent of later compaction
                    // of reads.
                    ZtnpConnService.tunnelPackets.offer(ByteBuffer.wrap(Arrays.copyOfRange(reads.array(), reads.position(), reads.position() + tag)));
                    reads.position((reads.position() + tag) - 3);
                }
            }
        } catch (IOException e4) {
            relay.setStatus(107);
        }
        XLog.tag(ingTAG).i("doingress exit");
    }

    /**
     * Runs on the active looper. The request is asynchronous: success goes to applyInactiveConfig,
     * and a 401 reply triggers onTokenExpire. The next poll is queued right after subscribing, not
     * inside the callbacks, so polling continues every 5 minutes whatever the outcome.
     */
    public final void retrieveInactiveConfig(ZtnaDataSource tokenApi) {
        // Needs ToScan, set by onStartCommand; the gateway FQDN serves as the base URL and
        // accessToken as the serial.
        String baseUrl = this.ToScan.gatewayFqdn;
        String clienId = ConfigUtils.getUserId();
        String deviceId = ConfigUtils.getTmZtsaDeviceid();
        String serial = this.ToScan.accessToken;
        ((ZtnaRepository) tokenApi).fetchInactiveConfig(baseUrl, clienId, deviceId, serial).subscribe(
                // handle server return case
                inactiveConfig -> applyInactiveConfig(inactiveConfig),
                // handle exception case
                err -> {
                    XLog.tag(logTag).e("retrieve inactive config fail: " + err.getMessage());
                    if (err instanceof HttpException) {
                        // retrofit2 HttpException carries the HTTP status; only 401 is reported to
                        // the client.
                        int code = ((HttpException) err).code();
                        XLog.w("err code:%d", code);
                        if (code == 401) {
                            RemoteCallback callback = ZtnpConnService.remoteCallback;
                            if (callback != null) {
                                try {
                                    callback.onTokenExpire();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            XLog.tag(logTag).w("ztnp token expire, chekc in inactive config");
                        }
                    }
                });
        // trigger next retrieve
        this.activeHandler.sendEmptyMessageDelayed(0, 300000L);
    }

    /**
     * Does nothing when both values are unchanged, so repeated polls do not restart a running
     * countdown. Enabling replaces the timer with a new one-shot task (timeout 30 gives 30*60*1000
     * = 1,800,000 ms); disabling cancels it.
     */
    private void applyInactiveConfig(InactiveConfigResponse config) {
        synchronized (this.inactiveLock) {
            if ((this.inactiveEnabled == config.enable.booleanValue()) && (this.inactiveTimeout == config.timeout)) {
                return;
            }
            this.inactiveEnabled = config.enable.booleanValue();
            this.inactiveTimeout = config.timeout;
            if (this.inactiveEnabled) {
                if (this.inactiveTimer != null) {
                    this.inactiveTimer.cancel();
                }
                this.inactiveTimer = new Timer();
                this.inactiveTimer.schedule(new InactiveTimerTask(), (long) (this.inactiveTimeout * 60 * 1000));
            } else if (this.inactiveTimer != null) {
                this.inactiveTimer.cancel();
            }
            XLog.tag(logTag).i("inactive config chagne to %s - %d", this.inactiveEnabled ? "enable" : "disable", this.inactiveTimeout);
        }
    }

    // split tunnal interface packets and add to relay service
    @SuppressLint("DefaultLocale")
    public final void runOutgress() {
        // Loops until interrupted while blocked in take(), which logs the exit message, or until
        // an UnknownHostException returns without that message.
        XLog.tag("ZTSA_doOutgress").i("doOutgress thread start");
        while (true) {
            try {
                // Blocks until a packet is queued; each buffer is read through array(), so it must
                // be array-backed.
                ByteBuffer buf = outgoingPackets.take();

                // check service start
                if (!servicesStarted.booleanValue()) {
                    // Until every expected session is up, packets are discarded rather than held.
                    XLog.tag("ZTSA_doOutgress").w("drop out pkg before service started");
                    continue;
                }
                int len = buf.remaining();
                // The same 3-byte keepalive frame that runIngress skips; it is sent on channel 1
                // to every registered session.
                if (len == 3 && buf.array()[buf.position() + 2] == (byte) 1) {
                    // ping
                    for (Map.Entry<String, ZtnpSession> entry : servicesById.entrySet()) {
                        ZtnpSession relay = entry.getValue();
                        relay.tcp.sendData(1, buf);
                    }
                    continue;
                }
                // drop IPv6 packets
                if ((buf.array()[buf.position()] & 240) == 96) {
                    // The IP version nibble 6 gives 0x60 = 96 in the high four bits.
                    continue;
                }
                // Marks the IP start, so buf.reset() can rewind after Ip4Packet parsing has moved
                // the position.
                buf.mark();
                Ip4Packet header = new Ip4Packet(buf);
                if (!header.hasTcp && !header.hasUdp) {
                    XLog.tag("ZTSA_doOutgress").i("drop not tcp not udp pkg");
                    continue;
                }
                Log.d("ZTSA_doOutgress", String.format("recv pkg %s -> %s", new Object[]{header.ip4Header.sourceAddress.getHostAddress(), header.ip4Header.destinationAddress.getHostAddress()}));

                // restart inactive timer
                synchronized (this.inactiveLock) {
                    // Every packet that gets this far restarts the countdown, so the forced logout
                    // fires only after inactiveTimeout minutes without such traffic; keepalive and
                    // dropped packets do not count.
                    if (this.inactiveEnabled) {
                        if (this.inactiveTimer != null) {
                            this.inactiveTimer.cancel();
                        }
                        this.inactiveTimer = new Timer();
                        this.inactiveTimer.schedule(new InactiveTimerTask(), (long) ((this.inactiveTimeout * 60) * 1000));
                    }
                }

                // Destination as an int, the key type used by IpAddressMapper and vipMap.
                Integer originDst = Integer.valueOf(IpConvert.ipToInt(header.ip4Header.destinationAddress.getHostAddress()));

                // prepend a 3-byte header holding the total length
                byte[] total = new byte[(len + 3)];
                // Little-endian length including the header, then type byte 0 for data, matching
                // runIngress parsing: len 1497 gives total 1500 = 0x05DC, so the bytes are 0xDC,
                // 0x05, 0x00.
                total[0] = (byte) (total.length);
                total[1] = (byte) (total.length >> 8);
                total[2] = (byte) 0;
                String ztnaName;

                // packet goes to the tunnel's dns address
                if (originDst.intValue() == IpConvert.ipToInt(this.ToScan.sniByForwarder)) {
                    // At the tunnel DNS address only UDP DNS queries are handled; the first
                    // question's name picks the session through DomainCache.
                    if (!header.hasUdp) {
                        XLog.tag("ZTSA_doOutgress").w("drop unhandled tcp with dsp == tunip");
                        continue;
                    }
                    if (header.udpHeader.dnsMessage == null) {
                        XLog.tag("ZTSA_doOutgress").w("drop non dns udp pkg with dst ip == tunip");
                        continue;
                    }
                    XLog.tag("ZTSA_doOutgress").d(String.format("recv dns query:%s", new Object[]{header.udpHeader.dnsMessage.questions.get(0).name}));
                    ztnaName = DomainCache.lookupDomain(header.udpHeader.dnsMessage.questions.get(0).name);
                    // Queries for names not in DomainCache are not sent to any session.
                    if (ztnaName == null) {
                        XLog.tag("ZTSA_doOutgress").e("proxy uninterested dns query");
                        buf.reset();
                        byte[] ipPayload = new byte[len];
                        buf.get(ipPayload, 0, 28);
                        buf.get(ipPayload, 0, len - 28);
                        new DatagramPacket(ipPayload, 0, len - 28);
                        continue;
                    }
                    buf.reset();
                    // The query is relayed unchanged after the header.
                    buf.get(total, 3, len);
                    // A null alias tells runIngress to accept the reply by id but leave its source
                    // address alone.
                    DomainCache.addEntry(header.udpHeader.dnsMessage.getId(), null);
                    if (servicesById.containsKey(ztnaName)) {
                        int check2 = servicesById.get(ztnaName).tcp.sendData(1, ByteBuffer.wrap(total));
                        XLog.tag("ZTSA_doOutgress").d(String.format("forward dns query by relay to connecter:%s - %d", new Object[]{ztnaName, Integer.valueOf(check2)}));
                        continue;
                    }
                    XLog.tag("ZTSA_doOutgress").e("dns server connection cannot be found");
                    continue;
                }

                // A destination inside a registered prefix needs no rewrite and goes to the
                // service owning that prefix.
                ztnaName = IpAddressMapper.lookupPrefix(originDst);
                if (ztnaName != null) {
                    buf.reset();
                    buf.get(total, 3, len);
                    Log.d("ZTSA_doOutgress", String.format("get connid:%s by rip:%s", new Object[]{ztnaName, IpConvert.intToIp(originDst.intValue())}));
                } else {
                    int realDstIp = IpAddressMapper.getRealIp(originDst);
                    if (realDstIp == -1) {
                        // The fake IP has no real address: if it is the one assigned to a service
                        // name, traffic goes to the profile's gateway. Otherwise only DNS queries
                        // pass; they are routed by query name and redirected to the gateway, with
                        // the queried address kept as the alias for the reply.
                        ztnaName = IpAddressMapper.getNameOfFakeIp(originDst);
                        if (ztnaName != null) {
                            realDstIp = IpConvert.ipToInt(this.ToScan.getGatewayId());
                        } else {
                            if (!header.hasUdp || header.udpHeader.dnsMessage == null) {
                                XLog.tag("ZTSA_doOutgress").w("drop unkown pkg");
                                continue;
                            }
                            XLog.tag("ZTSA_doOutgress").d(String.format("recv dns query:%s", new Object[]{header.udpHeader.dnsMessage.questions.get(0).name}));
                            ztnaName = DomainCache.lookupDomain(header.udpHeader.dnsMessage.questions.get(0).name);
                            if (ztnaName == null) {
                                XLog.tag("ZTSA_doOutgress").e("proxy uninterested dns query");
                                buf.reset();
                                byte[] ipPayload = new byte[len];
                                buf.get(ipPayload, 0, 28);
                                buf.get(ipPayload, 0, len - 28);
                                new DatagramPacket(ipPayload, 0, len - 28);
                                continue;
                            }
                            DomainCache.addEntry(header.udpHeader.dnsMessage.getId(), originDst);
                            realDstIp = IpConvert.ipToInt(this.ToScan.getGatewayId());
                        }
                    } else {
                        Log.d("ZTSA_doOutgress", String.format("get real ip %s[%d] from vip %s", new Object[]{IpConvert.intToIp(realDstIp), Integer.valueOf(realDstIp), IpConvert.intToIp(originDst.intValue())}));
                        // Service routing comes from vipMap, filled when runIngress rewrote DNS
                        // answers; a fake IP not recorded there is dropped.
                        if (!this.vipMap.containsKey(originDst)) {
                            continue;
                        }
                        ztnaName = this.vipMap.get(originDst);
                        Log.d("ZTSA_doOutgress", String.format("get connecter id:%s from vip:%s", new Object[]{ztnaName, IpConvert.intToIp(originDst.intValue())}));
                    }
                    byte[] header6 = BigInteger.valueOf((long) realDstIp).toByteArray();
                    header.ip4Header.destinationAddress = InetAddress.getByAddress(header6);
                    // The rewritten packet is built in a separate buffer of the original length
                    // and then copied after the header; if it cannot supply len bytes, the packet
                    // is dropped.
                    ByteBuffer dup = ByteBuffer.allocate(len);
                    Log.d("ZTSA_doOutgress", String.format("change dst ip from %s -> %s before send to connecter", new Object[]{IpConvert.intToIp(originDst.intValue()), header.ip4Header.destinationAddress.getHostAddress()}));
                    if (header.isUdp()) {
                        // The UDP length minus the 8-byte UDP header gives the payload size
                        // writeUdpPacket expects.
                        int payloadLen = header.udpHeader.length - 8;
                        header.writeUdpPacket(dup, payloadLen);
                    } else {
                        header.writeTcpPacket(dup);
                    }
                    try {
                        dup.get(total, 3, len);
                    } catch (Exception e3) {
                        XLog.tag("ZTSA_doOutgress").e("new pkg error, position:%d len:%d", dup.position(), len);
                        continue;
                    }
                }

                // A name with no registered session, for example one being restarted, means the
                // packet is lost.
                if (servicesById.containsKey(ztnaName)) {
                    servicesById.get(ztnaName).tcp.sendData(1, ByteBuffer.wrap(total));
                    continue;
                }
                XLog.tag("ZTSA_doOutgress").e("dns server connection cannot be found");
            } catch (InterruptedException e12) {
                break;
            } catch (UnknownHostException e13) {
                XLog.tag("ZTSA_doOutgress").b().e("outgress thread get unkownhost exception");
                return;
            }
        }
        XLog.tag("ZTSA_doOutgress").i("outgress thread get interrupted, and going to exit");
    }

    /**
     * Builds a session from the decoded agent certificate, logs in, and handshakes using the given
     * prefix. On success it registers the session, starts its ingress, ping and pong workers, and
     * returns it; on any failure it returns null. The client is told of a failure only when prefix
     * is "+" and lastFlag is 1, so a failed first attempt with " " stays silent while the "+"
     * retry reports.
     */
    public final ZtnpSession startService(ProfileSnapshot config, AppConfig cc, String serviceName, String prefix, int lastFlag) {
        ZtnpSession relay = null;
        try {
            synchronized (this.loadLock) {
                // Flag 2 is Base64.NO_WRAP; the certificate text is looked up by the AppConfig
                // dnsUrl.
                ByteArrayInputStream stream = new ByteArrayInputStream(Base64.decode(ConfigUtils.getAgentCert(cc.dnsUrl), 2));
                relay = new ZtnpSession(config, cc, stream);
            }

            int redirect = relay.login(config, cc);
            if (redirect < 0) {
                XLog.tag(logTag).e("login to service: %s failed, ret:%d", serviceName, Integer.valueOf(redirect));
                if (prefix.equals("+") && lastFlag == 1) {
                    RemoteCallback callback = remoteCallback;
                    if (callback != null) {
                        try {
                            callback.onStartFail(201);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A result of -3 returns without closing the session.
                if (redirect == -3) {
                    return null;
                }
                relay.close();
                return null;
            }
            int check = relay.relayHandshake(config, cc, prefix);
            if (check < 0) {
                XLog.tag(logTag).e("relay handshake to service: %s failed, ret:%d", serviceName, Integer.valueOf(check));
                if (prefix.equals("+") && lastFlag == 1) {
                    RemoteCallback callback = remoteCallback;
                    if (callback != null) {
                        try {
                            callback.onStartFail(201);
                        } catch (RemoteException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                relay.close();
                return null;
            }

            // Status 1 must be set before the workers start, because runIngress and PingCallback
            // stop as soon as status differs from 1.
            relay.setStatus(1);
            // Replaces any earlier session under the same name, which is how a restart from
            // monitorServices takes effect.
            this.servicesById.put(serviceName, relay);
            Message ready = this.ingressHandler.obtainMessage();
            ready.obj = serviceName;
            this.ingressHandler.sendMessage(ready);

            // Each session gets its own ping HandlerThread, whose looper is owned by the session's
            // loopers list.
            HandlerThread pingThread = new HandlerThread("ztnp ping");
            pingThread.start();
            Looper pingLp = pingThread.getLooper();
            this.pingHandler = new CallbackHandler(pingLp, new PingCallback());
            relay.loopers.add(pingLp);

            Message pingMsg = this.pingHandler.obtainMessage();
            pingMsg.obj = relay;
            pingMsg.what = 0;
            this.pingHandler.sendMessage(pingMsg);

            PongRunnable pongTask = new PongRunnable(relay);
            Thread pongThread = new Thread(pongTask, "ztnp pong");
            pongThread.start();
            relay.threads.add(pongThread);

            // A fresh counter means the monitor's restart budget counts only consecutive failures
            // of this new session.
            relay.counter.set(0);

            // Only the first time the count is reached does this cancel the check timer, start the
            // monitor loop, report success with this service's name, and start inactive-config
            // polling; later restarts simply return.
            if (this.servicesById.size() == this.serviceNum) {
                if (!this.servicesStarted.booleanValue()) {
                    XLog.tag(logTag).d("cancel serice check timer");
                    this.serviceCheckTimer.cancel();
                    this.servicesStarted = Boolean.valueOf(true);
                    this.monitorHandler.sendEmptyMessage(0);
                    RemoteCallback callback = remoteCallback;
                    if (callback != null) {
                        try {
                            callback.onStartSuccess(serviceName);
                        } catch (RemoteException e3) {
                            e3.printStackTrace();
                        }
                    }

                    this.activeHandler.sendEmptyMessage(0);
                    XLog.i("all services start success");
                }
                return relay;

            }
            // The last-flagged start arms a one-shot 30-second check while sessions are still
            // missing.
            if (lastFlag == 1) {
                XLog.tag(logTag).d("start service check timer");
                this.serviceCheckTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        // Checked when the timer fires, so sessions that started during the 30
                        // seconds avoid a false 401 report.
                        if (servicesById.size() < serviceNum) {
                            RemoteCallback callback = remoteCallback;
                            if (callback != null) {
                                try {
                                    callback.onStartFail(401);
                                } catch (RemoteException e1) {
                                    e1.printStackTrace();
                                }
                                XLog.e("some services start fail");
                            }
                        }
                    }
                }, 30000L);
                return relay;
            }

            XLog.i("%d/%d services start success", this.servicesById.size(), this.serviceNum);
            return relay;
        } catch (IOException e4) {
            e4.printStackTrace();
            XLog.e("start service: %s fail, caused by load cert file fail: %s", serviceName, e4.getMessage());
            if (prefix.equals("+") && lastFlag == 1) {
                RemoteCallback callback = remoteCallback;
                if (callback != null) {
                    try {
                        callback.onStartFail(201);
                    } catch (RemoteException e22) {
                        e22.printStackTrace();
                    }
                }
            }
        } catch (RuntimeException e32) {
            e32.printStackTrace();
            XLog.e("start service: %s fail, caused by xtcp setup fail: %s", serviceName, e32.getMessage());
            if (prefix.equals("+") && lastFlag == 1) {
                RemoteCallback callback = remoteCallback;
                if (callback != null) {
                    try {
                        callback.onStartFail(201);
                    } catch (RemoteException e222) {
                        e222.printStackTrace();
                    }
                }
            }
        } catch (NoSuchAlgorithmException e5) {
            XLog.e("start service: %s fail, caused by tls version error", serviceName);
            if (prefix.equals("+") && lastFlag == 1) {
                RemoteCallback callback = remoteCallback;
                if (callback != null) {
                    try {
                        callback.onStartFail(304);
                    } catch (RemoteException e2222) {
                        e2222.printStackTrace();
                    }
                }
            }
        }
        // A session created but not registered is closed here, so a failed start leaves no open
        // connection behind.
        if (relay != null && this.servicesById.get(serviceName) != relay) {
            relay.close();
            relay = null;
        }
        return relay;
    }

    /**
     * Runs on the monitor looper. An empty token reports expiry and returns without re-posting,
     * which ends monitoring. Any session whose status is neither 0 nor 1 is closed and restarted
     * with lastFlag 0. A successful restart replaces the map entry, so the counter only grows
     * across consecutive failed restarts: values 0 through 8 allow nine reloads, and at 9 the
     * client gets 401 and monitoring stops.
     */
    public static void monitorServices(ZtnpConnService service) {
        int checkNow = service.checkCounter.incrementAndGet();
        if (ConfigUtils.getTmZtnpToken().equals("")) {
            RemoteCallback callback = remoteCallback;
            if (callback != null) {
                try {
                    callback.onTokenExpire();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            XLog.tag(logTag).w("ztnp token expire, won't restart service");
            return;
        }
        for (Map.Entry<String, ZtnpSession> entry : service.servicesById.entrySet()) {
            ZtnpSession srv = entry.getValue();
            if (srv.getStatus() != 0 && srv.getStatus() != 1) {
                if (srv.counter.getAndIncrement() <= 8) {
                    XLog.tag(logTag + String.format("<%d>", Integer.valueOf(srv.getSessionId()))).w("service:%s auto reload No.%d times", srv.info.teamId, srv.counter.get());
                    srv.close();
                    String serviceName = entry.getKey();
                    ProfileSnapshot config = srv.config;
                    XLog.tag(logTag).i("try reload service: " + serviceName);
                    try {
                        // Fetches fresh INI text for the service; an empty result reuses the
                        // AppConfig from the original start intent.
                        String configView = ZtnpClientHelper.fetchAppConfig(serviceName, config);
                        if (configView.equals("")) {
                            if (service.startService(config, service.connConfigs.get(serviceName), serviceName, " ", 0) == null) {
                                XLog.w("ztnp start fail, try start with old auth format");
                                if (service.startService(config, service.connConfigs.get(serviceName), serviceName, "+", 0) == null) {
                                    XLog.e("ztnp start fail still fail with old auth");
                                }
                            }
                            continue;
                        }
                        Ini ini = new Ini(new ByteArrayInputStream(configView.getBytes(StandardCharsets.UTF_8)));
                        // The config is re-parsed so a restart can pick up settings that changed
                        // on the server.
                        HashMap<String, AppConfig> configs = (HashMap<String, AppConfig>) ZtnpClientHelper.parseServerConfigs(ini);
                        if (service.startService(config, configs.get(serviceName), serviceName, " ", 0) == null) {
                            XLog.w("ztnp start fail, try start with old auth format");
                            if (service.startService(config, configs.get(serviceName), serviceName, "+", 0) == null) {
                                XLog.e("ztnp start fail still fail with old auth");
                            }
                        }
                    } catch (JSONException | IOException e2) {
                        XLog.tag(logTag).e("exception in reload service");
                    }
                    continue;
                }
                XLog.tag(logTag + String.format("<%d>", Integer.valueOf(srv.getSessionId()))).w("too many times fail to auto reload!");
                RemoteCallback callback = remoteCallback;
                if (callback != null) {
                    try {
                        callback.onStartFail(401);
                    } catch (RemoteException e22) {
                        e22.printStackTrace();
                    }
                }
                return;
            }
        }
        // Every 100th pass also refreshes app info, passing the current profile and callback.
        if (checkNow % 100 == 0) {
            XLog.tag(logTag).i("routine to check app info");
            AppContextHolder.application.getApplicationContext();
            ZtnpClientHelper.updateAppInfo(service.ToScan, remoteCallback, false);
        }
        // Reached only when no branch returned early, which keeps the 3-second loop going.
        service.monitorHandler.sendEmptyMessageDelayed(0, 3000L);
    }

    /**
     * Blocks until a tunnel packet is available; returns null when interrupted, so callers must
     * handle null.
     */
    public static ByteBuffer pollPacket() {
        try {
            return (ByteBuffer) tunnelPackets.take();
        } catch (InterruptedException e) {
            XLog.tag(logTag).e("interrup in pollPacket");
            return null;
        }
    }

    /**
     * Creates the ingress, monitor and active HandlerThreads and the outgress thread once per
     * service instance, before any start intent is processed.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        XLog.tag(logTag).i("ztnp conn service created");
        this.loopers = new ArrayList<>();
        this.threads = new ArrayList<>();
        this.connConfigs = new HashMap<>();
        HandlerThread igr = new HandlerThread("ztnp ingress");
        igr.start();
        Looper igrLooper = igr.getLooper();
        this.ingressHandler = new CallbackHandler(igrLooper, new IngressCallback());
        this.loopers.add(igrLooper);

        HandlerThread monitor = new HandlerThread("ztnp monitor");
        monitor.start();
        Looper monitorLooper = monitor.getLooper();
        this.monitorHandler = new CallbackHandler(monitorLooper, new MonitorCallback());
        this.loopers.add(monitorLooper);

        // The "ztnp outgress" thread runs ServiceStartTask with this service.
        Thread out = new Thread(new ServiceStartTask(this), "ztnp outgress");
        out.start();
        this.threads.add(out);

        HandlerThread active = new HandlerThread("active monitor");
        active.start();
        Looper activeLooper = active.getLooper();
        this.activeHandler = new CallbackHandler(activeLooper, new ActiveCallback());
        this.loopers.add(activeLooper);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        XLog.tag(logTag).i("on bind");
        return this.binder;
    }

    /**
     * A "start" intent carries one service: its profile, AppConfig and name, plus the expected
     * total and the last-service flag. That service starts on a new thread, first with the " "
     * prefix and then with "+". A "stop" intent cancels the inactivity timer and stops the
     * service. The value 2 is START_NOT_STICKY, so the system does not recreate the service with a
     * null intent after killing it.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        XLog.tag(logTag).i("on start: " + intent);
        if (intent == null || !"start".equals(intent.getAction())) {
            if (intent == null) {
                XLog.tag(logTag).e("can't start contoller service due null intent");
            }
        } else {
            final String configFile = intent.getStringExtra("KEY_CONN_NAME");
            Bundle scanBundle = intent.getBundleExtra("KEY_COMMON_BUNDLE");
            Bundle connBundle = intent.getBundleExtra("KEY_VISITOR_BUNDLE");
            // Each start intent overwrites serviceNum, so the value from the most recent intent
            // decides when all sessions count as started.
            this.serviceNum = intent.getIntExtra("KEY_SERVICE_NUM", 1);
            final int last = intent.getIntExtra("KEY_SERVICE_LAST_FLAG", 0);
            final ProfileSnapshot c = (ProfileSnapshot) scanBundle.getSerializable("KEY_COMMON_CFG");
            // Every start intent overwrites ToScan, which the outgress, monitor and
            // inactive-config code all read.
            this.ToScan = c;
            final AppConfig b = (AppConfig) connBundle.getSerializable(configFile);
            this.connConfigs.put(configFile, b);
            XLog.i("total service num: %d, current %s last service", serviceNum, last == 1 ? "is" : "is not");
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    // Polls every 500 ms until the agent certificate for this dnsUrl is available,
                    // or until bit 0 of retryFlags signals that fetching it failed.
                    while (ConfigUtils.getAgentCert(b.dnsUrl).equals("")) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                        }
                        // Checked after each sleep, so a failure flag ends the wait within about
                        // 500 ms.
                        if ((ConfigUtils.retryFlags & 1) != 0) {
                            XLog.tag(logTag).e("detect query ztnp crt fail , break wait loop");
                            break;
                        }
                    }
                    if (ZtnpConnService.this.startService(c, b, configFile, " ", last) == null) {
                        XLog.w("ztnp start fail, try start with old auth format");
                        if (ZtnpConnService.this.startService(c, b, configFile, "+", last) == null) {
                            XLog.e("ztnp start fail still fail with old auth");
                        }
                    }
                }
            }).start();
        }
        if (intent != null && "stop".equals(intent.getAction())) {
            XLog.tag(logTag).i("contoller service stop self");
            synchronized (this.inactiveLock) {
                if (this.inactiveTimer != null) {
                    this.inactiveTimer.cancel();
                }
            }
            // stopSelfResult stops the service only when startId is the most recent start request.
            stopSelfResult(startId);
        }
        return 2;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        XLog.tag(logTag).i("ztnp conn service die out");
        // Shutdown work runs on its own thread, so the ServiceShutdownTask work stays off the main
        // thread.
        new Thread(new ServiceShutdownTask(this)).start();
    }
}
