package com.pelsavio.coroutines

import androidx.multidex.MultiDexApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * This is a kind of [MultiDexApplication] which can help developer uses coroutines via [scope] easily.
 *
 * The coroutines will survive through out whole lifecycle of whole process
 */
abstract class MultiDexCoroutinesScopeSupportApplication : MultiDexApplication() {
    /**
     * The coroutines will survive through out whole lifecycle of whole process
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob())

}
