/*
 * Controls the ARP scan's lifecycle. start creates a ResultHandler on the calling thread's looper,
 * so it must be called on a thread that has one. It then starts a dedicated HandlerThread, binds
 * and initialises an ArpDetectHandler on it, and sends START (0). stop sends STOP (1) and quits
 * that thread. Verdicts come back as message 2 and are published as DetectionEvents.
 */
package app.arp;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelsavio.android.base.bus.TmBus;
import com.pelsavio.android.base.bus.TmBus2;

import java.lang.ref.WeakReference;

import app.event.DetectionEvent;

public class ArpDetector {

    public HandlerThread mWorkThread;
    public ArpDetectHandler mWorkHandler;
    public ResultHandler mResultHandler;

    public static class ResultHandler extends Handler {
        public Context mContext;
        /**
         * The detector is held weakly; once it has been collected, incoming results are dropped
         * and not published.
         */
        public WeakReference<ArpDetector> mDetectorRef;

        public ResultHandler(ArpDetector detector, Context context) {
            this.mDetectorRef = new WeakReference<>(detector);
            this.mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (((ArpDetector) this.mDetectorRef.get()) != null) {
                if (msg.what == 2) {
                    boolean isAttacked = ((Boolean) msg.obj).booleanValue();
                    // Posts an event keyed arp_detect with value wifi_unsafe or wifi_safe to both
                    // TmBus2 and TmBus.
                    String value = isAttacked ? "wifi_unsafe" : "wifi_safe";
                    TmBus2.getInstance().post(new DetectionEvent("arp_detect", value));
                    TmBus.getDefault().post(new DetectionEvent("arp_detect", value));
                }
            }
        }
    }

    public void start(Context context) {
        this.mResultHandler = new ResultHandler(this, context);
        this.mWorkThread = new HandlerThread("ArpDetectThread");
        this.mWorkThread.start();
        this.mWorkHandler = new ArpDetectHandler(this.mWorkThread.getLooper());
        this.mWorkHandler.init(context, this.mResultHandler);
        Handler handler = this.mWorkHandler;
        handler.sendMessage(handler.obtainMessage(0));
    }

    public void stop() {
        // A second stop, or a stop before start, does nothing. quit discards messages still
        // queued, including ScanRunnables waiting out their delay.
        if (this.mWorkThread != null) {
            Handler handler = this.mWorkHandler;
            handler.sendMessage(handler.obtainMessage(1));
            this.mWorkThread.quit();
            this.mWorkThread = null;
        }
    }
}
