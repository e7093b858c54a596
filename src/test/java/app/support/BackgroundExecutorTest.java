package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The run rules callers rest on: delayed runs on the main thread, serial disk runs, run-now off the main thread. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundExecutorTest {

    @Test
    public void delayedRunsWaitTheirDelayOnTheMainThreadInDelayOrder() {
        List<String> ran = new ArrayList<>();
        BackgroundExecutor.runDelayed(500L, () -> ran.add("late"));
        BackgroundExecutor.postDelayed(100L, () -> ran.add("early"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Collections.singletonList("early"), ran);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertEquals(1, ran.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("early", "late"), ran);
    }

    @Test
    public void diskRunsOneAtATimeInSubmitOrder() throws Exception {
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            final int n = i;
            BackgroundExecutor.executeOnDiskIO(() -> {
                try {
                    Thread.sleep(5 - n);
                } catch (InterruptedException ignored) {
                }
                order.add(n);
                done.countDown();
            });
        }
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
    }

    @Test
    public void runNowRunsAtOnceOffTheMainThreadButGoesToTheBackgroundFromIt() throws Exception {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        Thread worker = new Thread(() -> BackgroundExecutor.executeOrRunNow(() -> ranOn.set(Thread.currentThread())));
        worker.start();
        worker.join();
        assertSame(worker, ranOn.get());

        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.executeOrRunNow(() -> {
            ranOn.set(Thread.currentThread());
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ranOn.get());
    }
}
