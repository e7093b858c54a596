/*
 * Base for scan sources: subclasses implement scan and hand each target to scanTarget, which
 * submits it only when a file is set and then calls the agent's onFinish once for that target.
 */
package com.pelsavio.tmmssuite.scan.internal.core.host

import com.pelsavio.tmmssuite.scan.internal.core.ScanAgent2
import com.pelsavio.tmmssuite.scan.internal.core.ScanTaskFacade
import model.ScanTarget

abstract class ScanHost {
    fun scanTarget(scanAgent: ScanAgent2, target: ScanTarget) {
        if (target.file != null) {
            ScanTaskFacade.submitScan(target, scanAgent)
            scanAgent.onFinish()
        }
    }

    abstract fun scan(scanAgentInterface: ScanAgent2)
}
