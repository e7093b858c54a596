/*
 * Stops a ZtnpConnService in order. It quits the loopers, interrupts and waits for each worker
 * thread, closes every session in servicesById, then tells any registered remote callback that the
 * service stopped.
 */
package app.context;

import android.os.Looper;
import android.os.RemoteException;

import com.pelsavio.ztnpClient.ZtnpConnService;

import app.ipc.RemoteCallback;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public final class ServiceShutdownTask implements Runnable {
    public final ZtnpConnService service;

    public ServiceShutdownTask(ZtnpConnService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        for (Looper looper : (ArrayList<Looper>) this.service.loopers) {
            // quitSafely lets messages already due run before the loop ends.
            looper.quitSafely();
        }
        for (Thread thread : (ArrayList<Thread>) this.service.threads) {
            thread.interrupt();
            try {
                // Each thread gets up to 500 ms; one still running after that is left and the loop
                // moves on.
                thread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        for (Map.Entry<String, ZtnpSession> entry : this.service.servicesById.entrySet()) {
            entry.getValue().close();
        }
        RemoteCallback remoteCallback = ZtnpConnService.remoteCallback;
        if (null != remoteCallback) {
            try {
                remoteCallback.onStop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
