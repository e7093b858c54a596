/*
 * Scans each installed package whose APK file is present, listing packages once from the package
 * manager and submitting each APK with its PackageInfo as an installed-app target.
 */
package com.pelsavio.tmmssuite.scan.internal.core.host

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.pelsavio.android.base.util.Log
import com.pelsavio.tmmssuite.scan.internal.core.ScanAgent2
import app.model.EngineManager
import app.zenderen.AppListUtil
import app.zenderen.GlobalState
import model.ScanTarget
import java.io.File

class ScanInstalledApkHost : ScanHost() {
    /**
     * Empty when there is no context or the package list is null; system apps are included only
     * when the engine config says so, and a missing config counts as false.
     */
    val packages: List<PackageInfo> by lazy {
        GlobalState.context?.let {
            val pm = it.packageManager
            val engineConfig = EngineManager.config
            val packageNames = AppListUtil.getInstalledPackages(it, engineConfig?.includeSystemApps
                    ?: false) ?: return@lazy listOf<PackageInfo>()

            arrayListOf<PackageInfo>().also { info ->
                packageNames.filterNotNull().forEach { pkgName ->
                    addIfInstalled(pkgName, pm, info)
                }
            }
        } ?: listOf<PackageInfo>()
    }

    override fun scan(scanAgentInterface: ScanAgent2) {
        packages.forEach {
            scanTarget(scanAgentInterface, ScanTarget().apply {

                source = "Installed"
                trigger = "ManualScan"
                val apkFile = File(it.applicationInfo.sourceDir)
                // Packages whose APK has gone since the list was built are skipped; the return
                // leaves apply before scanTarget is called.
                if (!apkFile.exists()) {
                    return@forEach // continue to next package
                }
                file = apkFile
                packageInfo = it
            })
        }
    }

    /**
     * Looks up the package with signing certificates on Android 9 and later, or with the older
     * signature flag before that. Entries without a source directory are dropped, and lookup
     * failures, such as a package removed meanwhile, are logged and ignored.
     */
    fun addIfInstalled(pkgName: String,
                       pm: PackageManager?,
                       info: ArrayList<PackageInfo>) {
        try {
            pm?.getPackageInfo(pkgName,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        PackageManager.GET_SIGNING_CERTIFICATES
                    } else {
                        @Suppress("DEPRECATION")
                        PackageManager.GET_SIGNATURES
                    }
            )?.also {
                if (null != it.applicationInfo?.sourceDir) {
                    info.add(it)
                }
            }
        } catch (e: Exception) {
            Log.warn("Ignore uninstalled package: $pkgName, Exception: $e")
        }
    }
}
