/*
 * Posts a status report as XML. Once the license and network checks pass, the device ID, status
 * and caller's data go into one Bundle, which is serialized and sent asynchronously.
 */
package app.upload

import android.content.Context
import android.os.Bundle
import app.zenderen.ConnectionChecker
import com.pelsavio.android.base.util.Log
import com.pelsavio.unified.helpers.PreferenceStore
import com.pelsavio.dalvavan.server.foundation.BundleSerializer
import com.pelsavio.dalvavan.server.remote.DalvavanServer
import agent.core.AppSettings
import webservice.ResponseCallback

object LogUploader {

    @JvmStatic
    fun upload(context: Context, logKey: String, status: String?, data: Bundle?, callback: ResponseCallback?) {
        // Both early exits return without invoking callback, so a caller waiting on it gets no
        // answer when unlicensed or offline.
        if (!AppSettings.sLicenseManager.isValid) {
            Log.error("DalvavanHmdmAction", "exit upload thread if becomes unregistered")
            return
        }
        if (!ConnectionChecker(context).isConnected) {
            Log.error("DalvavanHmdmAction", "exit upload thread if no network")
            return
        }
        try {
            val server = DalvavanServer.getInstance(context)
            val body = Bundle().apply {
                putString("UDID", PreferenceStore.getOrCreateXdrDeviceId())
                putString("Status", status)
                // The data bundle is keyed by logKey itself, so logKey names that section of the
                // serialized body.
                putBundle(logKey, data)
            }
            val xmlStr = BundleSerializer.serialize(body)
            Log.error("DalvavanHmdmAction", "${logKey}server: ${server.getServerUrl()}, body: $xmlStr")
            server.putXmlAsync(server.getServerUrl(), xmlStr, callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
