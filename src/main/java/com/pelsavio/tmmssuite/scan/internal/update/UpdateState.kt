/*
 * Holds process-wide update flags, and running blocks concurrent pattern updates.
 */
package com.pelsavio.tmmssuite.scan.internal.update

import java.util.concurrent.atomic.AtomicBoolean

internal object UpdateState {
    @JvmStatic
    var running = AtomicBoolean(false)
    var enabled = true
}
