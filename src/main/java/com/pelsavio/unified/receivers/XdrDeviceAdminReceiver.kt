/*
 * Forwards device admin lifecycle callbacks to the listener held in AppSettings, if one is set.
 * When none is set, enable and disable still run the base behaviour and password expiry does
 * nothing.
 */
package com.pelsavio.unified.receivers

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import listeners.DeviceAdminListener
import agent.core.AppSettings

class XdrDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        private const val TAG = "XdrDeviceAdminReceiver"
    }

    /**
     * The returned text is shown to the user as a warning before admin is disabled, and null means
     * no warning.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence? {
        return if (AppSettings.getDeviceAdminListener() != null) {
            val listener: DeviceAdminListener = AppSettings.getDeviceAdminListener()!!
            listener.onDisableRequested(context, intent)
        } else {
            null
        }
    }

    override fun onDisabled(context: Context, intent: Intent) {
        super.onDisabled(context, intent)
        AppSettings.getDeviceAdminListener()?.onDisabled(context, intent)
    }

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        AppSettings.getDeviceAdminListener()?.onEnabled(context, intent)
    }

    override fun onPasswordExpiring(context: Context, intent: Intent) {
        AppSettings.getDeviceAdminListener()?.onPasswordExpiring(context, intent)
    }
}
