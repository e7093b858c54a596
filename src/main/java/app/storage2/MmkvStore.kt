/*
 * Implements ValueAccess on an MMKV instance named by fileName and opened in multi-process mode.
 * Construction initializes MMKV with the context from StorageConfig, so that context must be set
 * first or the !! throws. Writes pick the encode overload by the value's runtime simple class name
 * and then sync. Reads pick the getter by the default value's class in the same way.
 */
package app.storage2

import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel
import kvstore.StorageConfig
import kvstore.ValueAccess

class MmkvStore(private val fileName: String) : ValueAccess {
    private var mmkv: MMKV

    init {
        val ctx = StorageConfig.getContext()!!;
        MMKV.initialize(ctx, MMKVLogLevel.LevelWarning)
        mmkv = MMKV.mmkvWithID(fileName, MMKV.MULTI_PROCESS_MODE)!!
    }


    override fun putValue(key: String, any: Any) {
        // Matching is on the exact simple class name. A LinkedHashSet, such as the one setOf
        // returns, therefore falls into the empty else branch, and nothing is written.
        when (any.javaClass.simpleName) {
            "String" -> mmkv.encode(key, any as String)
            "Long" -> mmkv.encode(key, any as Long)
            "Integer" -> mmkv.encode(key, any as Int)
            "Float" -> mmkv.encode(key, any as Float)
            "Boolean" -> mmkv.encode(key, any as Boolean)
            "HashSet" -> {
                mmkv.encode(key, any as Set<String?>?)
            }

            else -> {
            }
        }
        // Runs after every write, including an unmatched type that stored nothing.
        mmkv.sync()
    }

    override fun getValue(key: String, defaultValue: Any?): Any? {
        // The default value picks the read type; a null or unmatched default is returned as it is,
        // since the store keeps no type to read an untyped value by.
        when (defaultValue?.javaClass?.simpleName) {
            "String" -> return mmkv.getString(
                key,
                defaultValue as String
            )

            "Long" -> return mmkv.getLong(key, defaultValue as Long)
            "Integer" -> return mmkv.getInt(key, defaultValue as Int)
            "Float" -> return mmkv.getFloat(
                key,
                defaultValue as Float
            )

            "Boolean" -> return mmkv.getBoolean(
                key,
                defaultValue as Boolean
            )

            "HashSet" -> {
                return mmkv.getStringSet(key, defaultValue as Set<String?>)
            }
        }
        return defaultValue;
    }

    override fun remove(key: String) {
        mmkv.removeValueForKey(key)
    }
}
