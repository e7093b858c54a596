/*
 * Holds process-wide storage settings: a storage type that defaults to MMKV and an optional
 * context, both set by init.
 */
package kvstore

import android.content.Context
import com.pelsavio.simplekv.StorageType

object StorageConfig {
    var storageType: StorageType = StorageType.MMKV
     private set

    private var context: Context? = null

    fun getContext(): Context? {
        return context
    }

    @Synchronized
    fun init(_context: Context, type: StorageType) {
        // Once a context is stored, later calls change nothing, so the first init wins.
        if (this.context != null) return

        this.storageType = type
        this.context = _context
    }
}
