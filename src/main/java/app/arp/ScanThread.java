package app.arp;

import com.pelsavio.android.base.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * One ARP-table read of an ArpDetectHandler scan: after the NBSTAT probes, the kernel's ARP
 * table (/proc/net/arp) holds the MAC of every host that answered. Each entry with a MAC goes
 * into the handler's table (IP -> MAC); the last of the scan threads then runs the spoof check.
 */
public class ScanThread implements Runnable {
    private static final String TAG = "ArpScanThread";
    public static String arpTablePath = "/proc/net/arp";

    public final ArpDetectHandler handler;
    public final int index;
    public Thread thread;

    public ScanThread(ArpDetectHandler handler, int index) {
        this.handler = handler;
        this.index = index;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new FileReader(arpTablePath))) {
            reader.readLine(); // header: IP address, HW type, Flags, HW address, Mask, Device
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && !"00:00:00:00:00:00".equals(fields[3])) {
                    handler.mArpTable.put(fields[0], fields[3]);
                }
            }
        } catch (IOException e) {
            Log.info(TAG, "cannot read ARP table: " + e);
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        if (index == handler.mScanThreads.length - 1) {
            handler.detectArpAttack();
        }
    }
}
