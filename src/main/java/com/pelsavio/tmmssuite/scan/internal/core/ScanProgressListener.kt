/*
 * Progress callbacks for a scan. One fires per scanned item and carries running counts of items,
 * issues, PUA and threat apps. The other fires on each status change and carries virus, privacy
 * and risk totals.
 */
package com.pelsavio.tmmssuite.scan.internal.core

import com.pelsavio.tmmssuite.scan.constants.ScanStatus

interface ScanProgressListener {
    fun onItemScanned(
        action: Int,
        message: String?,
        appName: String?,
        selectAppsSize: Int,
        scannedItem: Int,
        findIssueCount: Int,
        pua: Int,
        threatAppCount: Int
    )

    fun onStatusChanged(
        state: ScanStatus,
        countVirusIssue : Int,
        countPrivacyIssue: Int,
        countCommProgress: Int,
        countHasHighRiskPrivacyAndRisk: Int
    )
}
