package zenvoria;

import java.util.TimerTask;

/**
 * Scheduling this task runs nothing.
 */
public class ScheduledTask extends TimerTask{

    @Override
    public void run() {
        // No work is scheduled.
    }

}
