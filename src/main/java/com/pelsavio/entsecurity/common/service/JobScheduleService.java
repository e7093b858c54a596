/*
 * Keeps a chain of one-shot background jobs going. Each start cancels all of the app's jobs, runs
 * one work cycle on a network IO thread, and schedules the next job 15 minutes out. Job ids pack a
 * service id times 10000 plus a rolling counter. The counter part becomes the sub-id that drives
 * ScanManager.runScheduledChecks and the periodic tasks in runJob. isServiceRunning stops the
 * cycle from being started twice and is cleared in onDestroy. scheduleService is the fallback when
 * starting the service directly throws.
 */
package com.pelsavio.entsecurity.common.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.FcmTokenRegistrar;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import monitor2.SdCardObserver;

import app.about.AppInfo;
import app.about.DeviceUtils;
import app.blockpage.AppInitializer;
import app.support.BackgroundExecutor;

import monitor.SdCardFileHandler;

import agent.core.AppSettings;

public class JobScheduleService extends JobService
{
  private static final String TAG = "JobScheduleService";
  
  /**
   * Shared by every caller of nextJobId, so sub-ids rise across all job chains in the process.
   */
  public static final AtomicInteger jobIdCounter = new AtomicInteger(0);
  /**
   * Time of the last successful scheduleJob, read by its throttle.
   */
  public static long lastScheduledTime = 0;
  public static final AtomicBoolean isServiceRunning = new AtomicBoolean(false);
  
  // job id = serviceId * 10000 + a rolling counter in 0..9999
  public static synchronized int nextJobId(int serviceId)
  {
    final int maxCounter = 10000;
    final int factor = 10000;
    
    int jobId = 0;
    AtomicInteger counter = jobIdCounter;
    // At 9999 the counter is reset to -1 so the increment yields 0. Example: serviceId 3 with the
    // counter at 9999 gives 30000.
    counter.compareAndSet(maxCounter - 1, -1);
    
    jobId = counter.incrementAndGet() + serviceId*factor;
    
    return jobId;
  }
  
  public static boolean isRunning()
  {
    return isServiceRunning.get();
  }
  
  public final void runJobInBackground(final int jobId)
  {
    // Work runs on the network IO executor, so onStartJob and onStartCommand return without
    // waiting for it.
    BackgroundExecutor.executeOnNetworkIO(() -> {
      runJob(jobId);
    });
  }
  
  private void runJob(int jobId)
  {
    int jobSubId = getSubId(jobId);
    Log.info(TAG, "jobId: " + jobId + ", subId: " + jobSubId);
    
    try {
      // A token is fetched only when none is stored and Play Services is available.
      if (TextUtils.isEmpty(PreferenceStore.getFcmToken()) && FcmTokenRegistrar.isPlayServicesAvailable(AppInfo.appContext)) {
        FcmTokenRegistrar.fetchToken(AppInfo.appContext, false);
      }
      
      ScanManager.runScheduledChecks(jobSubId);
      int cycleLengthHr = 24;
      // Sub-ids 2, 26, 50, ... refresh usage stats.
      if (jobSubId % cycleLengthHr == 2) {
        AppInitializer.refreshUsageStats(AppInfo.appContext);
      }
      
      if (DeviceUtils.isScanReady(getApplicationContext())) {
        SdCardObserver.start(SdCardFileHandler.getInstance());
      }
      
      AppSettings.sUnifiedAgent.onJobRun(jobId, jobSubId);
    } catch (Exception e) {
      // An exception skips the remaining steps of this cycle only; the callers schedule the next
      // job separately.
      e.printStackTrace();
    }
  }
  
  public static synchronized void scheduleService(Context context)
  {
    try {
      
      Log.warn(TAG, "scheduleService ... isAlreadyRunning: " + isRunning());
      
      // Does nothing while the service flag is set.
      if (isRunning()) return;
      
      JobScheduler js = (JobScheduler)context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
      
      JobInfo.Builder builder = new JobInfo.Builder(
          nextJobId(Process.myPid()), 
          new ComponentName(context, JobScheduleService.class));
      
      builder.setPersisted(true);
      builder.setRequiresCharging(false);
      builder.setRequiresDeviceIdle(false);
      
      // One-shot job with a 5 second minimum delay and a deadline 100 ms later, persisted across
      // reboots.
      final int delaySec = 5;
      builder.setMinimumLatency(delaySec*1000);
      builder.setOverrideDeadline(delaySec*1000 + 100);
      
      js.schedule(builder.build());
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static synchronized void startJobService(Context context)
  {
    Log.debug(TAG, "startJobService ... isAlreadyRunning: " + isRunning());
    try {
      
      if (!isRunning()) {
        Intent intent = new Intent();
        intent.setClass(context, JobScheduleService.class);
        
        context.startService(intent);
      }
      
    } catch (Exception e) {
      e.printStackTrace();
      
      // If startService throws, a scheduled job is used instead to get the cycle going.
      scheduleService(context);
    }
  }
  
  public final JobScheduler getJobScheduler()
  {
    return (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
  }
  
  public final String formatJobId(int jobId)
  {
    final int factor = 10000;
    
    // Example: 30042 formats as "3-0042".
    int serviceId = jobId / factor;
    int subId = jobId % factor;
    
    return String.format(Locale.ENGLISH, "%d-%04d", serviceId, subId);
  }
  
  public final int getSubId(int jobId)
  {
    final int factor = 10000;
    return jobId % factor;
  }
  
  public synchronized void scheduleJob(int serviceId, boolean fromRunningJob)
  {
    long now = System.currentTimeMillis();
    
    // Calls from a running job are ignored if the last scheduling was under 450 seconds ago. Calls
    // from onStartCommand always schedule.
    if (fromRunningJob && (now - lastScheduledTime < 450*1000L)) {
      Log.warn(TAG, "Ignore for too frequently");
      return;
    }
    
    lastScheduledTime = now;
    int jobIntervalSec = 15*60;
    Log.verbose(TAG, String.format(Locale.ENGLISH, "Scheduling job, period: %d seconds", jobIntervalSec));
    
    ComponentName componentName = new ComponentName(this, JobScheduleService.class);
    
    JobInfo.Builder builder = new JobInfo.Builder(nextJobId(serviceId), componentName);
    
    builder.setPersisted(true);
    builder.setRequiresCharging(false);
    builder.setRequiresDeviceIdle(false);
    // Minimum delay of 900 seconds with a deadline 1 ms later. The job is not periodic, so the
    // chain continues only because onStartJob schedules the next one.
    builder.setMinimumLatency(jobIntervalSec*1000);
    builder.setOverrideDeadline(jobIntervalSec*1000 + 1);
    
    JobInfo jobInfo = builder.build();
    getJobScheduler().schedule(jobInfo);
  }
  
  public synchronized void cancelAllJobs()
  {
    Log.info(TAG, "cancelAllJob");
    try {
      
      getJobScheduler().cancelAll();
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    Log.info(TAG, "onStartCommand");
    
    try {
      
      // getAndSet lets only the first start command do the setup. Job id 0 gives sub-id 0, which
      // makes runScheduledChecks wait 30 seconds first.
      if (!isServiceRunning.getAndSet(true)) {
        Log.info(TAG, "onStartCommand scheduleJob");
        
        cancelAllJobs();
        
        runJobInBackground(0);
        
        scheduleJob(Process.myPid(), false);
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return START_NOT_STICKY;
  }
  
  @Override
  public boolean onStartJob(JobParameters params)
  {
    try {
      
      int jobId = params.getJobId();
      Log.info(TAG, "on start job: " + formatJobId(jobId));
      // Work is handed off first, then pending jobs are cancelled and the next one is scheduled.
      runJobInBackground(jobId);
      
      cancelAllJobs();
      
      // Dividing by 10000 recovers the service id, so the next job keeps the same prefix.
      scheduleJob(jobId / 10000, true);
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // Returning false tells the scheduler this job is finished, since the work continues on the
    // executor.
    return false;
  }
  
  @Override
  public boolean onStopJob(JobParameters params)
  {
    int jobId = params.getJobId();
    Log.debug(TAG, "on stop job: " + formatJobId(jobId));
    // Returning true asks the scheduler to reschedule the stopped job.
    return true;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.info(TAG, "Service created");
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Clearing the flag lets a later startJobService or scheduleService start the cycle again.
    isServiceRunning.set(false);
    Log.debug(TAG, "Service destroyed");
  }
  
}
