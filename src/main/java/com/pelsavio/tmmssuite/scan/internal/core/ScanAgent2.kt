/*
 * Callbacks a scan reports through: start, per-file results, time updates and finish, plus queries
 * for cancellation and activity.
 */
package com.pelsavio.tmmssuite.scan.internal.core

interface ScanAgent2 {
    fun onStart()
    fun onResult(
        currentScanFilePath: String?,
        curUrl: String?,
        virusName: String?,
        count: Int?,
        scantime: Long?
    )
    fun onFinish()
    fun onTimeUpdate(time: Long?)
    fun isCancelled(): Boolean
    fun isActive(): Boolean
}
