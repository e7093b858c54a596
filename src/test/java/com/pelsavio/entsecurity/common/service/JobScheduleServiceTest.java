package com.pelsavio.entsecurity.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.content.ClipData;

import com.pelsavio.entsecurity.Enrolled;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.tmmssuite.scan.internal.ScanData;
import com.pelsavio.unified.helpers.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * The 15-minute chain: the service's start schedules a persisted job about 15 min out, each job
 * run schedules the next one, and the run goes through the scheduled checks to the agent.
 */
@RunWith(RobolectricTestRunner.class)
public class JobScheduleServiceTest {
    private static final long FIFTEEN_MIN = 15 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private RecordingAgent agent;
    private ServiceController<JobScheduleService> controller;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard"); // a device has its shared storage
        agent = new RecordingAgent().install();
        // a device with its push token: the runs ask Play services for none (the library keeps the first
        // answer per sandbox, which can come from an earlier test's context)
        PreferenceStore.setFcmToken("push-token");
        controller = Robolectric.buildService(JobScheduleService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        agent.restore();
        PreferenceStore.setFcmToken(null);
        Enrolled.unenroll();
    }

    private JobInfo onlyPendingJob() {
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(FIFTEEN_MIN, job.getMinLatencyMillis());
        assertTrue(job.isPersisted());
        return job;
    }

    private static JobParameters params(int jobId) throws Exception {
        return JobParameters.class.getConstructor(IBinder.class, String.class, int.class, PersistableBundle.class,
                Bundle.class, ClipData.class, int.class, boolean.class, boolean.class, boolean.class, Uri[].class,
                String[].class, Network.class)
                .newInstance(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void startSchedulesTheChainAndEachRunReachesTheChecksAndReschedules() throws Exception {
        controller.startCommand(0, 1);
        int first = onlyPendingJob().getId();
        // The start's own run (sub id 0) found no licence and ends at once.
        assertTrue(agent.await("onJobRun [0, 0]"));
        Enrolled.enroll(true);

        // The job fires 15 minutes later; its run goes through the scheduled checks to the agent.
        JobScheduleService.lastScheduledTime -= FIFTEEN_MIN;
        ScanManager.setScanType(0);
        // The pattern was just updated and there has been no scan yet.
        ScanData.setLastPatternUpdateTime(String.valueOf(System.currentTimeMillis()));
        ScanManager.getScanConfig().setUpdateTime(0L);
        controller.get().onStartJob(params(first));
        int next = onlyPendingJob().getId();
        assertEquals(first / 10000, next / 10000);
        assertTrue(next != first);
        assertTrue(agent.await("onJobRun [" + first + ", " + first % 10000 + "]"));
        // No scan in the last day: the scheduled checks started the daily scan (type 2).
        assertEquals(2, ScanManager.getScanType());
    }
}
