package com.pelsavio.tmmssuite.scan.internal.core

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import app.zenderen.GlobalState
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.Scan

/**
 * Foreground service that keeps the process alive while a manual scan runs, with the notification
 * the app's scan callback supplies.
 */
class ScanGuardService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = Scan.callback.getManualScanNotification(this)
        if (notification != null) {
            startForeground(Scan.callback.getManualScanNotificationId(), notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val TAG = "ScanGuardService"

        fun startForegroundNotification(context: Context) {
            // Without the callback's notification the service could not enter the foreground in time.
            if (Scan.callback.getManualScanNotification(context) == null) return
            val intent = Intent(context, ScanGuardService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: IllegalStateException) {
                Log.error(TAG, "cannot start the scan guard: $e")
            }
        }

        fun postStopForeground() {
            val context = GlobalState.context ?: return
            context.stopService(Intent(context, ScanGuardService::class.java))
        }
    }
}
