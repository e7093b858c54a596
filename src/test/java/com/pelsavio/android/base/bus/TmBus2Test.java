package com.pelsavio.android.base.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlinx.coroutines.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan and Wi-Fi jobs hand their steps on over TmBus2: a subscriber gets the events of its exact class until its job is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class TmBus2Test {

    static class Step {
        final String name;
        Step(String name) {
            this.name = name;
        }
    }

    static class SubStep extends Step {
        SubStep() {
            super("sub");
        }
    }

    /** Runs the main looper until the condition holds or twenty seconds pass. */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void subscriberGetsEventsOfItsExactClassUntilItsJobIsCancelled() throws Exception {
        TmBus2 bus = new TmBus2();
        Job job = TmBus2.createJob();
        List<String> got = new ArrayList<>();
        bus.subscribe(job, Step.class, step -> {
            got.add(step.name);
            return Unit.INSTANCE;
        });
        shadowOf(Looper.getMainLooper()).idle();

        bus.post(new SubStep());
        bus.post("not a step");
        bus.post(new Step("first"));
        idleUntil(() -> !got.isEmpty());
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), got);

        TmBus2.cancelJob(job);
        assertTrue(job.isCancelled());
        bus.post(new Step("after cancel"));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first"), got);
    }
}
