/*
 * Removes the assigned progress listener from Scan's shared list at ON_DESTROY; callback must be
 * set first, or the lateinit read throws.
 */
package com.pelsavio.tmmssuite.scan.internal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.pelsavio.tmmssuite.scan.internal.core.ScanProgressListener

class ManualScanCallback : LifecycleObserver {
    lateinit var callback: ScanProgressListener

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun unregister() {
        Scan.unregisterCallback(callback)
    }
}
