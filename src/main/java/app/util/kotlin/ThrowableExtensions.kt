/*
 * Adds a suppressed exception through the platform hook, skipping self-suppression, which
 * Throwable.addSuppressed rejects.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util.kotlin

import kotlin.internal.IMPLEMENTATIONS

public fun Throwable.addSuppressedException(exception: Throwable) {
    if (this !== exception) {
        IMPLEMENTATIONS.addSuppressed(this, exception)
    }
}
