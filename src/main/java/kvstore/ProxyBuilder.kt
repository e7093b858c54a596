package kvstore

import app.storage2.MmkvStore
import app.storage2.SpStore
import com.pelsavio.simplekv.StorageType
import java.lang.reflect.Proxy

/**
 * Builds the proxy behind a KeyValueStore entry: the value is kept under the entry's name in the
 * file named by getFileName(), in the store StorageConfig selects. An unset value reads as "",
 * 0 or false; setting null or reset removes it.
 */
class ProxyBuilder {
    private var target: KeyValueStore? = null

    fun setTarget(store: KeyValueStore) {
        target = store
    }

    fun build(): Any {
        val store = target!!
        val key = (store as Enum<*>).name
        val access: ValueAccess = when (StorageConfig.storageType) {
            StorageType.MMKV -> MmkvStore(store.getFileName())
            StorageType.SHARE_PERF -> SpStore(store.getFileName())
        }
        return Proxy.newProxyInstance(
            KeyValueStore::class.java.classLoader,
            arrayOf(KeyValueStore::class.java)
        ) { _, method, args ->
            when (method.name) {
                "set" -> {
                    val value = args[0]
                    if (value == null) access.remove(key) else access.putValue(key, value)
                    null
                }
                "reset" -> {
                    access.remove(key)
                    null
                }
                "getString" -> access.getValue(key, "")
                "getInt" -> access.getValue(key, 0)
                "getBoolean" -> access.getValue(key, false)
                else -> throw UnsupportedOperationException("KeyValueStore." + method.name)
            }
        }
    }
}
