package com.pelsavio.tmmssuite.scan.internal.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.pkginfo.AppPackage
import app.pkginfo.SecondaryAppPackage
import com.pelsavio.tmmssuite.scan.internal.Scan

/**
 * Registered by Scan.initialize for package installs and removals: an install posts AppPackage
 * (real-time scan of the new package), a removal SecondaryAppPackage (its records are dropped).
 */
class ScanPackagesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val packageName = intent?.data?.schemeSpecificPart ?: return
        when (intent.action) {
            Intent.ACTION_PACKAGE_ADDED -> Scan.bus.post(AppPackage(packageName))
            Intent.ACTION_PACKAGE_REMOVED -> Scan.bus.post(SecondaryAppPackage(packageName))
        }
    }
}
