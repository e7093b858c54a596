package app.arp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import app.wifi.WifiCheckPrefs;

/**
 * ARP spoofing: another host answering with the gateway's MAC is an attack, unless the MAC
 * answers the diamond check ("DIAD"), which marks it trusted. The diamond check goes to a
 * stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ArpDetectHandlerTest {
    private final List<Boolean> verdicts = new ArrayList<>();
    private ArpDetectHandler handler;

    @Before
    public void setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication());
        WifiCheckPrefs.store.encode("wifi_check_diad_host", "127.0.0.1");
        handler = new ArpDetectHandler(Looper.getMainLooper());
        handler.mResultHandler = new ArpDetector.ResultHandler(new ArpDetector(), RuntimeEnvironment.getApplication()) {
            @Override
            public void handleMessage(Message msg) {
                verdicts.add((Boolean) msg.obj);
            }
        };
        handler.mLocalIp = "10.0.0.1";
    }

    private boolean detect(String otherMac) {
        handler.mArpTable.clear();
        handler.mArpTable.put("10.0.0.1", "aa:aa:aa:aa:aa:01");
        handler.mArpTable.put("10.0.0.7", "aa:aa:aa:aa:aa:07");
        handler.mArpTable.put("10.0.0.9", otherMac);
        verdicts.clear();
        handler.detectArpAttack();
        shadowOf(Looper.getMainLooper()).idle();
        return verdicts.get(0);
    }

    /** Answers each diamond check on 127.0.0.1:24313 with "DIAD", in the background. */
    private DatagramSocket diamondStandIn() throws Exception {
        DatagramSocket server = new DatagramSocket(24313, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[64];
            try {
                while (true) {
                    DatagramPacket req = new DatagramPacket(buf, buf.length);
                    server.receive(req);
                    byte[] reply = "DIAD".getBytes();
                    server.send(new DatagramPacket(reply, reply.length, req.getSocketAddress()));
                }
            } catch (Exception closed) {
                // stand-in closed
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    public void gatewayMacOnAnotherHostIsAnAttackUnlessItAnswersDiad() throws Exception {
        assertEquals(false, detect("aa:aa:aa:aa:aa:09"));
        // No diamond answer: spoofing.
        assertEquals(true, detect("aa:aa:aa:aa:aa:01"));
        // A diamond device answers: not an attack, and its MAC is trusted from now on.
        try (DatagramSocket server = diamondStandIn()) {
            assertEquals(false, detect("aa:aa:aa:aa:aa:01"));
        }
        assertTrue(WifiCheckPrefs.containsDiad("aa:aa:aa:aa:aa:01"));
        assertEquals(false, detect("aa:aa:aa:aa:aa:01"));
    }
}
