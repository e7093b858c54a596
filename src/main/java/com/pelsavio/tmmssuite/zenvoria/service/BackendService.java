/*
 * Runs log collection and log upload as a started service driven by intent actions. handleIntent
 * turns each action into a message: start (6) and stop (8) go to handler1, and upload (7) goes to
 * handler2, so collection steps run in order on one thread while an upload request is not queued
 * behind them. Long-running work is passed to the shared executor, the collector's start2 and the
 * upload loop. The collector and uploading fields link the threads: the upload worker waits until
 * case 8 clears collector, and uploading blocks a second upload. Results go back as local
 * broadcasts to LogCollectionCallbackReceiver. The service stops itself by posting message 4 to
 * mainHandler, or directly on bad input.
 */
package com.pelsavio.tmmssuite.zenvoria.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.tmmssuite.zenvoria.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.zenvoria.util.LogUtil;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import model.ConfigData;
import model.KeyValue;
import model.Record;

import app.zenderen.AndroidUtils;

import support.LogCollectionController;

import app.nordarex.CtisUploader;
import app.nordarex.LogCollector;

import zenvoria.LogManager;
import zenvoria.TagUtil;

public class BackendService extends Service {

    public final String TAG = TagUtil.tagFor(BackendService.class);
    /**
     * Non-null from a start message (6) until the matching stop message (8) clears it; the upload
     * worker polls this field to know that collection and saving have finished.
     */
    public LogCollector collector;

    /**
     * Replaced by every start intent; the value "SimLock" chooses a short collection with its own
     * save code, and case 6 may switch it to "General".
     */
    public String tCode;
    public ConfigData uploadInfo;

    /**
     * Volatile because handler2's thread checks and sets it while the executor worker clears it.
     */
    public volatile boolean uploading = false;
    public HandlerThread thread1;
    public HandlerThread thread2;
    /**
     * Static, so every instance of this service shares it; a cached pool makes a new thread when
     * none is idle, so collection and upload can run at the same time.
     */
    public static final Executor executor = Executors.newCachedThreadPool();

    public Handler handler1;
    public Handler handler2;
    /**
     * Runs on the main looper, which carries the stop message (4) and the token toast (10) that
     * must run there.
     */
    public Handler mainHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven through startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The threads and handlers must exist before onStartCommand, because handleIntent posts to
        // handler1 and handler2 without null checks.
        startThreads();
        setupUploadInfo();
    }

    @Override
    public void onDestroy() {
        // Threads are not stopped here; the stop paths call stopThreads before stopServices.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            handleIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while dispatching an intent ends the service instead of leaving it
            // running half set up.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public final void startThreads() {

        // Each HandlerThread gets its own Looper; getLooper below waits until the started thread
        // has prepared it, so start must come first.
        thread1 = new HandlerThread("HandlerThread1");
        thread2 = new HandlerThread("HandlerThread2");
        thread1.start();
        thread2.start();

        handler1 = new ServiceHandler(thread1.getLooper());
        handler2 = new ServiceHandler(thread2.getLooper());

        mainHandler = new ServiceHandler(getMainLooper());
    }

    /**
     * Reads the provider values once when the service is created and stores them in the shared
     * uploadInfo that every upload reuses; values that change later are not seen until the service
     * is created again.
     */
    public final void setupUploadInfo() {

        final Context context = getApplicationContext();
        // create Upload info
        uploadInfo = new ConfigData();

        uploadInfo.setHost(LogCollectionController.getProvider().getLocale(context));
        uploadInfo.setToken(LogCollectionController.getProvider().getCountryCode(context));
        uploadInfo.setUsername(LogCollectionController.getProvider().getModel(context));
        uploadInfo.setPassword(LogCollectionController.getProvider().getSimSerial(context));
        uploadInfo.setTimeout(LogCollectionController.getProvider().getSignalLevel(context));
    }

    public final String getAppVersion() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the package lookup fails; createReport maps null or empty to "".
        return null;
    }

    /**
     * Builds the report metadata once per upload batch; the upload loop then fills in the size and
     * name fields for each file before each send.
     */
    public final Record createReport() {

        Record r = new Record();
        final String logDescribe = LogCollectionController.getProvider().getNetworkType(getApplicationContext());
        final String email = LogCollectionController.getProvider().getSerial(getApplicationContext());
        String androidVersion = Build.VERSION.RELEASE;
        final String appVersion = getAppVersion();

        r.setTitle(TextUtils.isEmpty(logDescribe) ? "" : logDescribe);
        // Passed as returned by the provider, with no empty-string fallback unlike title and
        // summary.
        r.setAuthor(email);
        r.setSummary(TextUtils.isEmpty(appVersion) ? "" : appVersion);
        r.setDate("nope");
        r.setTag("Android");
        r.setSource(androidVersion);

        return r;
    }

    public final void handleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();

        // An intent with no action tears the service down instead of being ignored.
        if (action == null) {
            stopThreads();
            stopServices();
            return;
        }

        Log.debug(TAG, "get action " + action);

        if (action.equals("com.pelsavio.tmmssuite.zenvoria.ACTION_START_COLLECT")) {

            tCode = intent.getStringExtra("tCode");

            if (tCode != null) {
                LogUtil.log(TAG, "get collector tCode: " + tCode + "  Dump mode:" + LogManager.isEnabled());
            }

            // Covers both a missing extra and "": the threads and the service are stopped without
            // any collection.
            if (TextUtils.isEmpty(tCode)) {

                LogUtil.log(TAG, "get collector tCode: is null, stop service ...");
                stopThreads();
                stopServices();
                return;
            }

            // start log collection
            handler1.sendEmptyMessage(6);

        } else if (action.equals("com.pelsavio.tmmssuite.zenvoria.ACTION_STOP_COLLECT")) {

            // stop log collection and save
            handler1.sendEmptyMessage(8);

        } else if (action.equals("com.pelsavio.tmmssuite.zenvoria.ACTION_SEND_FILE_TO_CTIS")) {

            // send files to CTIS
            handler2.sendEmptyMessage(7);

        } else {
            LogUtil.log(TAG, "action not found");
            stopThreads();
            stopServices();
        }
    }

    public final void sendCallbackIntent(Intent intent) {
        // Sent as a local broadcast, so the result does not leave the app's process.
        AndroidUtils.sendLocalBroadcast(this, intent);
    }

    /**
     * Builds the callback bundle, leaving out each null string and a what of 0; the receiver then
     * reads a missing what as 0 through getInt.
     */
    public final void sendResultBroadcast(String ret, String reason, String token, int what, String action) {

        Bundle bundle = new Bundle();

        if (ret != null) {
            bundle.putString("CALLBACK_BUNDLE_RESULT_KEY", ret);
        }

        if (reason != null) {
            bundle.putString("CALLBACK_BUNDLE_RESULT_REASON_KEY", reason);
        }

        if (token != null) {
            bundle.putString("CALLBACK_BUNDLE_TOKEN_KEY", token);
        }

        if (what != 0) {
            bundle.putInt("CALLBACK_BUNDLE_WHAT_KEY", what);
        }

        Intent intent = new Intent();
        // The explicit component targets LogCollectionCallbackReceiver, and the action tells
        // subscribers which outcome happened.
        intent.setClass(this, LogCollectionCallbackReceiver.class);
        intent.putExtra("CALLBACK_BUNDLE_KEY", bundle);
        intent.setAction(action);
        sendCallbackIntent(intent);
    }

    /**
     * One handler class serves three loopers; each case runs on the thread of the handler it was
     * posted to, for example case 8 on handler1 and case 4 on the main looper.
     */
    public class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 4: // stop the service

                    stopThreads();
                    stopServices();

                    break;

                case 6: // start log collection

                    LogUtil.log(TAG, "TMMS_LOG_COLLECT");
                    // A second start during collection creates nothing new; only a "SimLock" start
                    // acts, saving the SimLock log and switching tCode to "General". A later stop
                    // with LogManager enabled then saves with code 100 instead of 103.
                    if (collector != null) {

                        LogUtil.log(TAG, "log collection already start");

                        if (tCode.equals("SimLock")) {
                            collector.saveSimLockLog();
                            tCode = "General";
                        }
                        return;
                    }

                    collector = new LogCollector();
                    collector.setContext(BackendService.this);

                    // Collecting is turned on only when tCode is not "SimLock" and LogManager is
                    // enabled; both other cases run the collector with collecting off.
                    if (tCode.equals("SimLock")) {
                        collector.setCollecting(false);
                    } else if (!LogManager.isEnabled()) {
                        collector.setCollecting(false);
                    } else {
                        collector.setCollecting(true);
                    }

                    // need a compute thread to execute
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            collector.start2();
                        }
                    });

                    // In the two non-collecting modes a stop is scheduled 1500 ms later on
                    // handler1. In full collection mode only an ACTION_STOP_COLLECT intent ends
                    // it.
                    if (!LogManager.isEnabled() || tCode.equals("SimLock")) {
                        // stop collecting after a short delay
                        handler1.sendEmptyMessageDelayed(8, 1500);
                    }

                    break;
                case 8: // stop log collection and save

                    LogUtil.log(TAG, "TMMS_LOG_COLLECT_STOP_AND_SAVE");
                    if (collector != null) {
                        // stop collecting

                        collector.stop();

                        // stop is called before this 200 ms pause, and saveToLocal only after it;
                        // this blocks handler1, so other collection messages wait.
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        int saveLog;

                        // Chooses the save code: "SimLock" gives 103, otherwise LogManager
                        // disabled gives 102, otherwise 100. For example, tCode "General" with
                        // LogManager enabled saves with 100.
                        if (tCode.equals("SimLock")) {
                            saveLog = 103;
                        } else if (!LogManager.isEnabled()) {
                            saveLog = 102;
                        } else {
                            saveLog = 100;
                        }

                        collector.saveToLocal(saveLog);

                        collector.restart();
                        // Clearing the field lets a waiting upload worker go on and lets the next
                        // start message build a new collector.
                        collector = null;
                    }

                    break;

                case 7: // send files to CTIS
                    LogUtil.log(TAG, "SEND_FILE_TO_CTIS");
                    // Checked and set on the handler thread before the worker starts, so a
                    // second request is refused until the whole upload has finished.
                    if (uploading) {
                        LogUtil.log(TAG, "upload task already start");
                        return;
                    }
                    // With no connected network, the failure broadcast with what 36869 is sent and
                    // the service is stopped through mainHandler; uploading is never set.
                    if(!isNetworkAvailable()) {
                        sendResultBroadcast("-1", null, null, 36869,
                                "com.pelsavio.tmmssuite.zenvoria.NOTIFY_NETWORK_NOT_AVAILABLE");
                        mainHandler.sendEmptyMessage(4);
                        return;
                    }

                    uploading = true;
                    // upload on a worker thread
                    executor.execute(new Runnable() {

                        public void run() {

                            // wait for log collection thread.
                            while (collector != null) {
                                Log.debug(TAG, "Compressing log files has NOT finished yet. Wait 500ms.");

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            LogManager logman = new LogManager(BackendService.this);

                            if  (logman.hasZipFiles()) {

                                //avoid to be collect another log and upload.
                                uploading = true;
                                // The zip list is taken only after collection has ended, so
                                // archives saved by that stop are included.
                                File[] list = null;

                                // list all zip archives before uploading
                                list = logman.listZipFiles(false);
                                if (list != null && list.length > 0) {

                                    // One report and one uploader are reused for every file in the
                                    // list; only the session, context and per-file fields change.
                                    Record report = createReport();
                                    CtisUploader ctis = new CtisUploader();
                                    KeyValue ctisResult = null;

                                    for (int i = 0; i < list.length; i++) {

                                        // backupFile later reads this same cache file, so it must
                                        // be set before each upload of this file.
                                        uploadInfo.setCacheFile(list[i]);
                                        ctis.setUploadSession(uploadInfo);
                                        ctis.setContext(BackendService.this);
                                        // The file length in bytes goes in as a decimal string;
                                        // for example, a 2048-byte archive gives "2048".
                                        report.setUrl(String.valueOf(list[i].length()));
                                        report.setCategory(list[i].getName());

                                        try {
                                            // The first attempt; a null result, an empty label or
                                            // a label without "true" or "TRUE" throws into the
                                            // retry block below.
                                            ctisResult = ctis.upload(report);

                                            if (ctisResult == null) {

                                                // throw exception
                                                throw new Exception("Upload to CTIS ctisResult object == null, do retry");
                                            }

                                            // check result is ok else throw
                                            // exception
                                            if (TextUtils.isEmpty(ctisResult.getLabel())) {
                                                // throw exception
                                                throw new Exception("Upload to CTIS getUploadResult == null, do retry");
                                            }

                                            // The match is a case-sensitive substring test for
                                            // only these two spellings, so a label such as "True"
                                            // counts as a failure.
                                            if (ctisResult.getLabel().contains("TRUE".toLowerCase())
                                                    || ctisResult.getLabel().contains("TRUE".toUpperCase())) {
                                                // notify event upload to ctis server
                                                // success
                                                sendResultBroadcast("1", null, ctisResult.getKey(),
                                                        36865,
                                                        "com.pelsavio.tmmssuite.zenvoria.NOTIFY_UPLOAD_TO_CTIS_SUCCESSFUL");

                                                // The token toast is shown only when the provider
                                                // reports itself available; the broadcast above is
                                                // sent either way.
                                                if (LogCollectionController.getProvider().isAvailable(getApplicationContext())) {
                                                    sendTokenMessage(ctisResult.getKey());
                                                }

                                                // move temporary combine file to
                                                // backup directory
                                                backupFile(logman, uploadInfo);

                                            } else {
                                                // upload fail
                                                // do retry
                                                throw new Exception("Upload to CTIS fail, do retry");
                                            }

                                        } catch (Exception e) {

                                            e.printStackTrace();
                                            // Up to three more attempts, 300 ms apart. Failures
                                            // before the last are silent, and only the last sends
                                            // a failure broadcast and backs up the file. For
                                            // example, the first try fails, x=0 fails and x=1
                                            // succeeds: three upload calls, one success broadcast,
                                            // one backup, then break.
                                            int CTIS_RETRY_COUNT = 3;

                                            LogUtil.log(TAG, "retry.. ctis_retry = " + CTIS_RETRY_COUNT);
                                            for (int x = 0; x < CTIS_RETRY_COUNT; x++) {

                                                LogUtil.log(TAG, "x:" + x);
                                                try {

                                                    Thread.sleep(300);

                                                    ctisResult = ctis.upload(report);

                                                    if (ctisResult == null) {
                                                        // A null result on the final retry reports what
                                                        // 36868, and the file is still moved to the backup
                                                        // directory.
                                                        if (x == CTIS_RETRY_COUNT - 1) {
                                                            // send result error broadcast.
                                                            sendResultBroadcast("-1", null, null,
                                                                    36868,
                                                                    "com.pelsavio.tmmssuite.zenvoria.NOTIFY_CONNECT_TO_CITS_WS_FAIL");

                                                            // move temporary combine file to
                                                            // backup directory
                                                            backupFile(logman, uploadInfo);
                                                        }
                                                        continue;
                                                    }

                                                    // An empty label is handled like a null result: only
                                                    // the final retry reports 36868 and backs up the
                                                    // file.
                                                    if (TextUtils.isEmpty(ctisResult.getLabel())) {
                                                        if (x == CTIS_RETRY_COUNT - 1) {
                                                            // send result error broadcast.
                                                            sendResultBroadcast("-1", null, null,
                                                                    36868,
                                                                    "com.pelsavio.tmmssuite.zenvoria.NOTIFY_CONNECT_TO_CITS_WS_FAIL");

                                                            // move temporary combine file to
                                                            // backup directory
                                                            backupFile(logman, uploadInfo);
                                                        }
                                                        continue;
                                                    }

                                                    if (ctisResult.getLabel().contains("TRUE".toLowerCase())
                                                            || ctisResult.getLabel().contains("TRUE".toUpperCase())) {
                                                        sendResultBroadcast("1", null, ctisResult.getKey(),
                                                                36865,
                                                                "com.pelsavio.tmmssuite.zenvoria.NOTIFY_UPLOAD_TO_CTIS_SUCCESSFUL");

                                                        if (LogCollectionController.getProvider().isAvailable(getApplicationContext())) {
                                                            sendTokenMessage(ctisResult.getKey());
                                                        }

                                                        // move temporary combine file
                                                        // to backup directory
                                                        backupFile(logman, uploadInfo);
                                                        // break ends the retries after the first success, so
                                                        // that file is not uploaded again.
                                                        break;
                                                    } else {
                                                        // upload fail , send
                                                        // broadcast.
                                                        if (x == CTIS_RETRY_COUNT - 1) {
                                                            // A label without "true" on the final retry reports
                                                            // what 36867.
                                                            sendResultBroadcast("-1", null, null,
                                                                    36867,
                                                                    "com.pelsavio.tmmssuite.zenvoria.NOTIFY_UPLOAD_TO_CTIS_FAIL");

                                                            // move temporary combine file
                                                            // to backup directory
                                                            backupFile(logman, uploadInfo);
                                                        }
                                                    }

                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                    // An exception on the final retry also reports 36867
                                                    // and backs up the file, so a failed archive is not
                                                    // left in the upload list.
                                                    if (x == CTIS_RETRY_COUNT - 1) {
                                                        // send result error broadcast.
                                                        sendResultBroadcast("-1", null, null, 36867,
                                                                "com.pelsavio.tmmssuite.zenvoria.NOTIFY_UPLOAD_TO_CTIS_FAIL");

                                                        // move temporary combine file
                                                        // to backup directory
                                                        backupFile(logman, uploadInfo);
                                                    }
                                                }
                                            }
                                        } finally {
                                            // Reset only after the last file of the list.
                                            if (i == list.length - 1) {
                                                uploading = false;
                                            }
                                        }
                                    }
                                }


                            } else {
                                // send result error broadcast.
                                sendResultBroadcast("-1", null, null, 36864,
                                        "com.pelsavio.tmmssuite.zenvoria.NOTIFY_NO_TEMP_FILE_NEED_TO_SEND");
                            }

                            // Cleared on every path through the worker, including an empty file
                            // list, before the stop message is posted.
                            uploading = false;
                            // stop the service
                            mainHandler.sendEmptyMessage(4);
                        }
                    });
                    break;
                case 10: // show the report token
                    try {
                        // The token comes from the bundle built by sendTokenMessage.
                        String str = msg.getData().getString("token");

                        String FORMAT = LogCollectionController.getProvider().formatValue(BackendService.this, str);
                        // The provider formats the message shown, and a toast must be shown from
                        // the main looper, which is where case 10 runs.
                        Toast.makeText(getApplicationContext(), FORMAT, Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Handler's default handleMessage does nothing; the early returns in cases 6 and 7
            // skip this call.
            super.handleMessage(msg);
        }
    }

    /**
     * Hands the token to the main looper as message 10, because this method is called from the
     * upload worker thread.
     */
    public final void sendTokenMessage(String token) {
        Message msg = Message.obtain();
        msg.what = 10;
        Bundle b = new Bundle();
        b.putString("token", token);
        msg.setData(b);
        mainHandler.sendMessage(msg);
    }

    /**
     * Moves the current cache file into the backup directory under the same name. renameTo returns
     * false instead of throwing, and that result is only logged.
     */
    public final void backupFile(LogManager logman, ConfigData uploadInfo) {

        if (logman == null)
            return;

        if (uploadInfo != null) {
            File src = uploadInfo.getCacheFile();
            File dest = new File(logman.getBackupDir(), src.getName());
            boolean ret = src.renameTo(dest);
            Log.info(TAG, (ret ? "Succeeded" : "Failed") + " to backup combine file: " + src.getAbsolutePath());
        }
    }

    /**
     * quit ends each looper and drops its pending messages, such as a delayed stop. The fields are
     * nulled first so a second call does nothing; handler1 and handler2 still refer to the ended
     * loopers.
     */
    public final void stopThreads() {

        LogUtil.log(TAG, "stopThread");

        if (thread1 != null) {
            thread1.quit();
            Thread tmp = thread1;
            thread1 = null;
            tmp.interrupt();
        }

        if (thread2 != null) {
            thread2.quit();
            Thread tmp = thread2;
            thread2 = null;
            tmp.interrupt();
        }
    }

    /**
     * Stops this service with an explicit intent, which leads to onDestroy; callers run
     * stopThreads first.
     */
    public final void stopServices() {

        LogUtil.log(TAG, "stopServices");

        Intent tmp = new Intent();
        tmp.setClass(this, BackendService.class);
        stopService(tmp);
    }

    /**
     * True only when an active network exists and reports connected; a missing ConnectivityManager
     * or no active network gives false.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        // test for connection
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null) {
            boolean conn = info.isConnected();
            LogUtil.log(TAG, "Network status is " + conn);
            return conn;
        } else {
            return false;
        }
    }
}
