/*
 * Static entry point for log collection. registerReceivers stores the system info provider and
 * registers two local receivers: one for start, stop and send commands, and one for upload results
 * and error notifications. startCollection, stopCollection and sendFileToCtis broadcast the
 * command actions from the first filter with a tCode extra. The remaining helpers read log
 * history, toggle LogManager's enabled flag or drive a LogCollector directly.
 */
package support;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.pelsavio.tmmssuite.zenvoria.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.zenvoria.receiver.LogCollectionReceiver;

import app.zenderen.AndroidUtils;

import app.logdb.LogHistoryStore;

import app.nordarex.LogCollector;

import zenvoria.LogManager;

/**
 * Provide log collection service
 */
public class LogCollectionController {

    /**
     * Null until registerReceivers runs. Each later call replaces it.
     */
    public static SystemInfoProvider provider;

    public static SystemInfoProvider getProvider() {
        return provider;
    }

    public static long getLogTime(Cursor cursor) {
        // The cursor must include a logTime column, because getColumnIndex returns -1 when the
        // column is missing. getToken has the same rule for its Token column.
        return cursor.getLong(cursor.getColumnIndex("logTime"));
    }

    public static String getToken(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("Token"));
    }

    public static String getCollectedLogs(Context context, boolean isZip) {

        return LogManager.getLogDir(context, isZip);
    }

    public static void registerReceivers(Context context, SystemInfoProvider sip) {

        provider = sip;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.tmmssuite.zenvoria.ACTION_START_COLLECT");
        filter.addAction("com.pelsavio.tmmssuite.zenvoria.ACTION_STOP_COLLECT");
        filter.addAction("com.pelsavio.tmmssuite.zenvoria.ACTION_SEND_FILE_TO_CTIS");

        AndroidUtils.registerLocalReceiver(context, new LogCollectionReceiver(), filter);

        IntentFilter callBackFilter = new IntentFilter();
        callBackFilter.addAction("com.pelsavio.tmmssuite.zenvoria.NOTIFY_NO_TEMP_FILE_NEED_TO_SEND");
        callBackFilter.addAction("com.pelsavio.tmmssuite.zenvoria.NOTIFY_UPLOAD_TO_CTIS_SUCCESSFUL");
        callBackFilter.addAction("com.pelsavio.tmmssuite.zenvoria.NOTIFY_UPLOAD_TO_CTIS_FAIL");
        callBackFilter.addAction("com.pelsavio.tmmssuite.zenvoria.NOTIFY_CONNECT_TO_CITS_WS_FAIL");
        callBackFilter.addAction("com.pelsavio.tmmssuite.zenvoria.NOTIFY_NETWORK_NOT_AVAILABLE");
        callBackFilter.addAction("com.pelsavio.tmmssuite.zenvoria.NOTIFY_LOG_COLLECTOR_INTERNAL_ERROR");

        AndroidUtils.registerLocalReceiver(context, new LogCollectionCallbackReceiver(), callBackFilter);

    }

    public static Cursor getLogCursor(Context context) {

        // Uses the application context for the store. The caller owns the returned cursor and must
        // close it.
        return LogHistoryStore.getInstance(context.getApplicationContext()).queryLogs();
    }

    public static void startBackgroundUpload(Context context) {

        try {
            // Turns LogManager off before saving locally. Only a NullPointerException is caught
            // and printed; any other exception reaches the caller.
            LogManager.setEnabled(false);
            LogCollector lc = new LogCollector();
            lc.setContext(context.getApplicationContext());
            lc.saveToLocal(102);

        } catch (NullPointerException e) {

            e.printStackTrace();
        }
    }

    public static void setUploadEnabled(boolean enabled) {

        LogManager.setEnabled(enabled);
    }

    public static void startCollection(Context context, boolean uploadOnly, boolean currentLog) {

        // The enabled flag takes the uploadOnly value before the start request is broadcast.
        LogManager.setEnabled(uploadOnly);

        Intent mIntent = new Intent("com.pelsavio.tmmssuite.zenvoria.ACTION_START_COLLECT");
        // When currentLog is true, tCode is "General"; when false, it is "SimLock". stopCollection
        // uses the same mapping.
        mIntent.putExtra("tCode", currentLog ? "General" : "SimLock");
        AndroidUtils.sendLocalBroadcast(context, mIntent);

    }

    public static void resetCollector(Context context) {

        LogManager.setEnabled(false);
        LogCollector mLogCollector = new LogCollector();
        mLogCollector.setContext(context);
        // Collecting is set to false before start2() runs on the fresh collector.
        mLogCollector.setCollecting(false);
        mLogCollector.start2();

    }

    public static void sendFileToCtis(Context context) {

        Intent mIntent = new Intent("com.pelsavio.tmmssuite.zenvoria.ACTION_SEND_FILE_TO_CTIS");
        // Sending always uses the "General" tCode, whatever the collection was started with.
        mIntent.putExtra("tCode", "General");
        AndroidUtils.sendLocalBroadcast(context, mIntent);

    }

    public static void stopCollection(Context context, boolean currentLog) {

        Intent sendIntent = new Intent("com.pelsavio.tmmssuite.zenvoria.ACTION_STOP_COLLECT");
        sendIntent.putExtra("tCode", currentLog ? "General" : "SimLock");
        AndroidUtils.sendLocalBroadcast(context, sendIntent);
    }

}
