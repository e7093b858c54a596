/*
 * Runs one ARP scan on the looper it is given. init builds the list of target addresses. A START
 * message sends a UDP probe to each address and posts a ScanRunnable at 500, 1000 and 3000 ms;
 * each run starts a ScanThread for the next slot. detectArpAttack checks mArpTable against the
 * gateway's entry and sends the verdict to the ResultHandler as message 2. STOP interrupts the
 * started threads. The fields are public and are passed to each ScanThread together with this
 * handler.
 */
package app.arp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.wifi.NetworkUtils;
import app.wifi.WifiCheckPrefs;

public class ArpDetectHandler extends Handler {
    private static final int START = 0;
    private static final String TAG = "ArpDetectHandler";

    private static final int STOP = 1;

    public Context mContext;
    /**
     * Holds the gateway IP from NetworkUtils.getGatewayIp, not the device's own address;
     * detectArpAttack uses it as the key of the gateway's entry.
     */
    public String mLocalIp;
    /**
     * The next free slot in mScanThreads; startScan resets it to 0 and only ScanRunnable.run
     * advances it.
     */
    public int mThreadIndex;
    public List<String> mSendIps = new ArrayList<>();
    /**
     * Keyed by IP, since the gateway's value is looked up by mLocalIp; startScan clears it at the
     * start of every scan.
     */
    public Map<String, String> mArpTable = new ConcurrentHashMap<>();
    public ScanThread[] mScanThreads = null;
    public ArpDetector.ResultHandler mResultHandler;

    public ArpDetectHandler(Looper looper) {
        super(looper);
    }

    /**
     * Reports an attack when another host in the ARP table carries the gateway's MAC address,
     * unless every remaining entry carries it.
     */
    public void detectArpAttack() {
        // The gateway's own entry is removed before counting, so mArpTable.size() is the number of
        // other hosts, and that number is saved as the Wi-Fi connection count.
        String gatewayMac = this.mArpTable.get(this.mLocalIp);
        this.mArpTable.remove(this.mLocalIp);
        WifiCheckPrefs.setWifiConnectionNum(this.mArpTable.size());
        boolean isAttacked = false;
        int sameMacCount = 0;
        for (String mac : this.mArpTable.values()) {
            if (mac.equals(gatewayMac)) {
                sameMacCount++;
            }
        }
        // No attack is reported when every other host shares the gateway MAC, including when there
        // are no other hosts (0 equals 0). With 5 hosts of which 2 match, 2 differs from 5 and the
        // check goes on.
        if (sameMacCount != this.mArpTable.size()) {
            String spoofedMac = null;
            for (String mac : this.mArpTable.values()) {
                if (mac.equals(gatewayMac)) {
                    spoofedMac = mac;
                    break;
                }
            }
            if (spoofedMac != null) {
                Log.info(TAG, "arp attack found");
                boolean diamondResult = true;
                try {
                    // A MAC already recorded with addDiad skips the probe and leaves isAttacked
                    // false. Otherwise the probe decides, and a false result records the MAC so
                    // later scans skip the probe.
                    if (!WifiCheckPrefs.containsDiad(spoofedMac)) {
                        diamondResult = new DiamondCheck(WifiCheckPrefs.getServer("wifi_check_diad_host", "255.255.255.255"), 1000).probeDiamond();
                        if (!diamondResult) {
                            WifiCheckPrefs.addDiad(spoofedMac);
                        }
                        isAttacked = diamondResult;
                    }
                    Log.info(TAG, "arp detect result:" + isAttacked);
                } catch (IOException e) {
                    // Reached when creating the probe socket fails; diamondResult is then still
                    // true, so an attack is reported.
                    isAttacked = diamondResult;
                    e.printStackTrace();
                    Log.info(TAG, "IOException");
                }
            }
        }
        Log.info(TAG, "arp attack result:" + isAttacked);
        Handler handler = this.mResultHandler;
        if (handler != null) {
            // Message what 2 with a Boolean obj is the form ArpDetector.ResultHandler reads.
            handler.sendMessage(handler.obtainMessage(2, Boolean.valueOf(isAttacked)));
        }
    }

    /**
     * Must run before START, because sendProbes iterates the mSendIps it fills. If either the
     * local address or the gateway IP is empty, mSendIps keeps its earlier contents.
     */
    public void init(Context context, ArpDetector.ResultHandler resultHandler) {
        this.mContext = context;
        this.mResultHandler = resultHandler;
        String address = NetworkUtils.getLocalIpAddress();
        this.mLocalIp = NetworkUtils.getGatewayIp(this.mContext);
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(this.mLocalIp)) {
            this.mSendIps.clear();
            // Keeps everything up to the last dot: a local address a.b.c.23 yields targets a.b.c.1
            // through a.b.c.254.
            String prefix = address.substring(0, address.lastIndexOf(".") + 1);
            for (int i = 1; i < 255; i++) {
                this.mSendIps.add(prefix + i);
            }
            List list = this.mSendIps;
            // The device itself and the gateway are not probed, which leaves 252 targets when both
            // fall in that range.
            list.remove(address);
            list.remove(this.mLocalIp);
        }
    }

    /**
     * Posts the same ScanRunnable at 500, 1000 and 3000 ms. Together with the call in
     * handleMessage, the third pass sends a second round of probes. Both rounds finish before the
     * first runnable runs, because the runnables are queued on this handler's own looper.
     */
    public final void startScan() {
        this.mArpTable.clear();
        this.mThreadIndex = 0;
        this.mScanThreads = new ScanThread[3];

        ScanRunnable scanRunnable = new ScanRunnable();
        for (int i = 0; i < 3; i++) {
            // Slots start empty; the three runs fill slots 0, 1 and 2 in the order they fire.
            this.mScanThreads[i] = null;
            if (i == 0) {
                this.postDelayed(scanRunnable, 500);
            } else if (i == 1) {
                this.postDelayed(scanRunnable, 1000);
            } else {
                this.sendProbes();
                this.postDelayed(scanRunnable, 3000);
            }
        }
    }

    /**
     * Sends one datagram per address to port 137 through a single ArpProbePacket socket. An
     * IOException stops the loop and leaves the remaining addresses unprobed this round; the
     * finally block closes the socket.
     */
    public final void sendProbes() {
        ArpProbePacket packet = null;
        try {
            packet = new ArpProbePacket();
            int i = 0;
            while (true) {
                if (i >= this.mSendIps.size()) {
                    break;
                }
                packet.setHost(this.mSendIps.get(i));
                packet.setPort(137);
                packet.send();
                i++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            packet.close();
        }
    }

    public final void stopScan() {
        // Interrupts and clears each started thread while holding the handler's lock; empty slots
        // are skipped.
        synchronized (this) {
            if (this.mScanThreads != null) {
                for (int i = 0; i < this.mScanThreads.length; i++) {
                    if (this.mScanThreads[i] != null && this.mScanThreads[i].thread != null) {
                        this.mScanThreads[i].thread.interrupt();
                        this.mScanThreads[i].thread = null;
                    }
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        // START (0) probes and then schedules the scan, STOP (1) stops it, and any other code is
        // ignored.
        if (what != START) {
            if (what == STOP) {
                Log.debug(TAG, "receive message: stop detect");
                stopScan();
            }
        } else {
            Log.debug(TAG, "receive message: start detect");
            sendProbes();
            startScan();
        }
    }

    /**
     * One instance is shared by all three posts. Each run builds a ScanThread for the current
     * index but starts it only while mThreadIndex is below the array length of 3.
     */
    public class ScanRunnable implements Runnable {
        public ScanThread worker;

        private ScanRunnable() {
        }

        @Override
        public void run() {
            synchronized (this) {
                this.worker = new ScanThread(ArpDetectHandler.this, mThreadIndex);
                if (mScanThreads.length > mThreadIndex) {
                    this.worker.thread = new Thread(this.worker, "arp detect Group Index = " + mThreadIndex);
                    // 10 is Thread.MAX_PRIORITY.
                    this.worker.thread.setPriority(10);
                    this.worker.thread.start();
                    mScanThreads[mThreadIndex] = this.worker;
                    mThreadIndex = mThreadIndex + 1;
                }
            }
        }
    }
}
