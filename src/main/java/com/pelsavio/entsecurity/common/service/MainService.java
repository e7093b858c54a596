/*
 * Long-lived service that hosts the agent. start launches it, as a foreground service on Android O
 * and later, and also starts JobScheduleService. Every start command runs initService, which
 * handles time sync, EventBus registration, the FCM token, the accessibility status receiver, app
 * initialisation and the unified agent. An ongoing notification shows license, scan and
 * accessibility state and is refreshed from EventBus events handled on a background thread.
 * onDestroy undoes the registrations, stops the agent and SD-card observer, and stops the scan
 * engine.
 */
package com.pelsavio.entsecurity.common.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.entsecurity.common.ui.SplashActivity;
import com.pelsavio.entsecurity.common.wtp.A11yStatusReceiver;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.MdmHelper;
import com.pelsavio.unified.helpers.FcmTokenRegistrar;
import com.pelsavio.unified.helpers.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

import monitor2.SdCardObserver;

import org.greenrobot.eventbus.ThreadMode;

import app.support.BackgroundExecutor;
import app.support.NotificationHelper;
import app.about.AppInfo;
import app.evdevan.WtpPreferences;
import app.blockpage.AppInitializer;
import app.zenderen.DeviceIdGenerator;

import agent.core.AppSettings;

public class MainService extends Service
{
  private static final String TAG = "MainService";
  
  /**
   * Set true after initService in onStartCommand and false in onDestroy.
   */
  public static final AtomicBoolean serviceRunning = new AtomicBoolean(false);
  public static boolean isRunning()
  {
    return serviceRunning.get();
  }
  
  public BroadcastReceiver a11yStatusReceiver = new A11yStatusReceiver();
  
  @Nullable
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  @Override
  public void onCreate()
  {
    Log.info(TAG, "onCreate");
    
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Log.info(TAG, "onDestroy");
    
    serviceRunning.set(false);
    
    // The registration check pairs with initService, which registers only when not yet registered,
    // since onStartCommand can run many times.
    if (EventBus.getDefault().isRegistered(this))
    EventBus.getDefault().unregister(this);
    
    AppSettings.sUnifiedAgent.stop();
    
    TmA11yService.unregisterStatusReceiver(MainService.this, a11yStatusReceiver);
    
    if (SdCardObserver.isActive()) {
      SdCardObserver.stop();
    }
    
    // Stopping the scan engine is handed to BackgroundExecutor instead of being done inline in
    // onDestroy.
    BackgroundExecutor.executeOrRunNow(() -> {
      stopScanner();
    });
  }
  
  public static void stopScanner()
  {
    // The engine may not exist, so nothing is stopped in that case.
    if( ScanManager.getScanner().getScanEngine() != null ) {
      ScanManager.getScanner().getScanEngine().stop();
    }
  }
  
  public static synchronized void start(Context context, String reason)
  {
    // Returns early only when all three hold: the license is invalid, there are no management
    // privileges, and the build is not in release mode.
    if (!AppSettings.sLicenseManager.isValid() && !MdmHelper.getHasManagementPrivileges() && !AppInfo.releaseMode) {
      return;
    }
    
    Log.error(TAG, "start for " + reason);
    
    try {
      Intent intent = new Intent();
      intent.setClass(context, MainService.class);
      
      // Android O and later need startForegroundService here. An IllegalStateException from the
      // start is logged, not thrown.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (IllegalStateException e) {
      Log.error(TAG, "Not allowed to start service Intent");
    }
    
    // The job service is started even if starting this service failed.
    JobScheduleService.startJobService(context);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    Log.info(TAG, "onStartCommand, flags: " + flags + ", startId: " + startId + ", intent: " + intent);
    
    initService();
    
    serviceRunning.set(true);
    
    super.onStartCommand(intent, flags, startId);
    
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
  }
  
  public final void initService()
  {
    updateNotification(false);
    
    if (!TimeUtils.isSynced()) {
      TimeUtils.requestSync();
    }
    
    if (!EventBus.getDefault().isRegistered(this))
    EventBus.getDefault().register(this);
    
    FcmTokenRegistrar.fetchToken(getApplicationContext(), false);
    
    TmA11yService.registerStatusReceiver(MainService.this, a11yStatusReceiver);
    
    AppInitializer.initialize(AppInfo.appContext);
    
    AppSettings.sUnifiedAgent.start();
  }
  
  public void updateNotification(boolean scanRunning)
  {
    // Branches are checked in order: scanning with a valid license, then an inactive license, then
    // the accessibility prompt, else the default protecting text. Example: valid and active
    // license, no scan, web protection enabled, not a Chromebook or Windows subsystem, no ZTSA,
    // not a managed user, accessibility off gives the accessibility prompt.
    boolean isLicenseValid = AppSettings.sLicenseManager.isValid();
    Context appContext = getApplicationContext();
    
    boolean accessibility = TmA11yService.isAccessibilityEnabled(this);
    
    Log.info(TAG, "updateNotification, licenseValid: " + isLicenseValid + ", scanning: " + scanRunning + ", wtp: " + WtpPreferences.isWrsEnabled() + ", A11y: " + accessibility + ", chromebook: " + DeviceIdGenerator.isChromebook() + ", windowsAndroidSubsystem: " + DeviceIdGenerator.isWindowsAndroidSubsystem() + ", ztsaSupported: " + AppSettings.sPolicyConfig.isZtsaSupported() + ", workProfileMode: " + MdmHelper.isManagedUser());
    
    if (isLicenseValid && scanRunning) {
      
      Intent intent = new Intent(appContext, SplashActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      NotificationHelper.trySetOngoingNotification(
          MainService.this, 
          intent, 
          getString(R.string.xdr_title), 
          getString(R.string.notification_scanning));
      
    } else if (!AppSettings.sLicenseManager.isActive()) {
      
      Intent intent = new Intent(appContext, SplashActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      NotificationHelper.trySetOngoingNotification(
          MainService.this, 
          intent, 
          getString(R.string.xdr_title),
          getString(R.string.notification_protecting_expired));
      
    } else if (isLicenseValid && !DeviceIdGenerator.isChromebook() && !DeviceIdGenerator.isWindowsAndroidSubsystem() && WtpPreferences.isWrsEnabled() && !AppSettings.sPolicyConfig.isZtsaSupported() && !MdmHelper.isManagedUser() && !accessibility){
      // Only this branch opens AppInitializer's main intent; the other branches open
      // SplashActivity with a new, top-cleared task.
      NotificationHelper.trySetOngoingNotification(
          MainService.this, 
          AppInitializer.createMainIntent(MainService.this), 
          getString(R.string.notification_accessibility), 
          getString(R.string.notification_accessibility_desc));
    } else {
      
      Intent intent = new Intent(appContext, SplashActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      NotificationHelper.trySetOngoingNotification(
          MainService.this, 
          intent, 
          getString(R.string.xdr_title), 
          getString(R.string.notification_protecting));
    }
  }
  
  @Subscribe(threadMode = ThreadMode.BACKGROUND)
  public void onMessageEvent(BaseEvent event)
  {
    Log.debug(TAG, "onMessageEvent, " + event.toString());
    
    // Every event reaches the agent before the notification logic runs.
    AppSettings.sUnifiedAgent.onEvent(event);
    
    switch (event.getType()) {
    
    case ACTION_APP_SCAN_STARTED:
      if (AppSettings.sLicenseManager.isValid()) {
        updateNotification(true);
      }
      break;
    case ACTION_APP_SCAN_COMPLETED:
      updateNotification(false);
      break;
      
    case ACTION_A11Y_STATUS:
    case ACTION_CREDIT_STATUS:
      // Status events refresh the notification only while no scan runs, so the scanning text is
      // not replaced mid-scan.
      if (!ScanManager.isScanRunning()) {
        updateNotification(ScanManager.isScanRunning());
      }
      break;
      
    default:
      break;
  }
  }
}
