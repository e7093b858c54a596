/*
 * Static entry points that wrap a target, with or without a ScanAgent2, in a ScanTask and queue it
 * on the shared ThreadPoolManager. Two more calls switch the pool's pause state, and pausing
 * clears queued work.
 */
package com.pelsavio.tmmssuite.scan.internal.core

import app.scan.task.ScanTask
import model.ScanTarget

object ScanTaskFacade {
    @JvmStatic
    fun startPool() {
        ThreadPoolManager.instance.pause()
    }

    @JvmStatic
    fun stopPool() {
        ThreadPoolManager.instance.resume()
    }

    @JvmStatic
    fun submitScan(target: ScanTarget, scanAgent: ScanAgent2) {
        val task = ScanTask(scanAgent, target)
        ThreadPoolManager.instance.addScanTask(task)
    }

    @JvmStatic
    fun submitTarget(target: ScanTarget) {
        val task = ScanTask(null, target)
        ThreadPoolManager.instance.addScanTask(task)
    }
}
