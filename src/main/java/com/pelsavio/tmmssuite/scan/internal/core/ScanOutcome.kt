/*
 * Holds the history record id and trust flags that runScan fills in.
 */
package com.pelsavio.tmmssuite.scan.internal.core

class ScanOutcome(
    var recordId: String? = null,
    var rescanNeeded: Boolean = false,
    var privacyCheckPassed: Boolean = false
)
