package com.pelsavio.coroutines

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * This is a kind of standard [Application] which can help developer uses coroutines via [scope] easily.
 *
 * The coroutines will survive through out whole lifecycle of whole process
 */
abstract class CoroutinesScopeSupportApplication : Application() {
    /**
     * The coroutines will survive through out whole lifecycle of whole process
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob())

}
