/*
 * Wraps service.runOutgress as a Runnable, so it runs on whichever thread executes this task.
 */
package app.context;

import com.pelsavio.ztnpClient.ZtnpConnService;

public final class ServiceStartTask implements Runnable {
    public final ZtnpConnService service;

    public ServiceStartTask(ZtnpConnService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.runOutgress();
    }
}
