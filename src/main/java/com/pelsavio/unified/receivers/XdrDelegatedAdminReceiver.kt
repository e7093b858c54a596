/*
 * Receives the platform's broadcasts that network or security logs are ready for this delegated
 * app. After logging each broadcast, it hands the fetch to DeviceAdminHelper on a shared
 * background executor, so retrieval does not block the receiver callback, which runs on the main
 * thread. Each Runnable captures the context, and for network logs the batch token as well.
 */
package com.pelsavio.unified.receivers

import android.app.admin.DelegatedAdminReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import com.pelsavio.android.base.util.Log
import com.pelsavio.unified.helpers.DeviceAdminHelper
import app.support.BackgroundExecutor

/**
 * XdrDelegatedAdminReceiver for Android Q and later
 *
 */
@RequiresApi(Build.VERSION_CODES.Q)
class XdrDelegatedAdminReceiver : DelegatedAdminReceiver() {

    override fun onNetworkLogsAvailable(context: Context, intent: Intent, batchToken: Long, networkLogsCount: Int) {
        Log.info(
            TAG,
            "onNetworkLogsAvailable, $intent, batchToken:$batchToken, networkLogsCount: $networkLogsCount"
        )
        // Fetch the network logs on a background executor.
        BackgroundExecutor.getInstance().getExecutor().execute(Runnable {
            // The batch token names the batch announced by this callback and is passed on so that
            // batch's logs are fetched.
            handleNetworkLogsBatch(context, batchToken)
        })
    }

    override fun onSecurityLogsAvailable(context: Context, intent: Intent) {
        Log.info(
            TAG,
            "onSecurityLogsAvailable, $intent"
        )
        // Fetch the security logs on a background executor.
        BackgroundExecutor.getInstance().getExecutor().execute(Runnable {
            // Security logs carry no batch token, so only the context is forwarded.
            handleSecurityLogs(context)
        })
    }
    companion object {
        private const val TAG = "XdrDelegatedAdminReceiver"

        /**
         * Handle network logs batch.
         */
        private fun handleNetworkLogsBatch(context: Context, batchToken: Long) {
            DeviceAdminHelper.getNetworkLogs(context, batchToken)
        }

        /**
         * Handle security logs.
         */
        private fun handleSecurityLogs(context: Context) {
            DeviceAdminHelper.getSecurityLogs(context)
        }
    }
}
