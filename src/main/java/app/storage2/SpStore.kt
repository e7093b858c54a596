/*
 * Implements ValueAccess on Android SharedPreferences named by fileName, taking the context from
 * StorageConfig when the store is built. Writes open the preferences in private mode, choose the
 * editor call by the value's simple class name and commit. Reads open them in multi-process mode
 * and choose the getter by the default value's class.
 */
package app.storage2

import android.content.Context
import kvstore.StorageConfig
import kvstore.ValueAccess

class SpStore(private val fileName: String) : ValueAccess {
    private val context = StorageConfig.getContext()!!;

    override fun putValue(key: String, any: Any) {
        val type = any.javaClass.simpleName
        val editor = context
            .getSharedPreferences(fileName, Context.MODE_PRIVATE)
            .edit()

        when (type) {
            "String" -> editor.putString(key, any as String)
            "Long" -> editor.putLong(key, any as Long)
            "Integer" -> editor.putInt(key, any as Int)
            "Float" -> editor.putFloat(key, any as Float)
            "Boolean" -> editor.putBoolean(key, any as Boolean)
            "HashSet" -> {
                editor.putStringSet(key, any as Set<String?>?)
            }
        }
        // commit writes synchronously, so the value is persisted before putValue returns, even
        // when the type matched no branch.
        editor.commit()
    }

    override fun getValue(key: String, defaultValue: Any?): Any? {
        val type = defaultValue?.javaClass?.simpleName
        val sp = context
            .getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS)
        when (type) {
            "String" -> return sp.getString(key, defaultValue as String)!!
            "Long" -> return sp.getLong(key, defaultValue as Long)
            "Integer" -> return sp.getInt(key, defaultValue as Int)
            "Float" -> return sp.getFloat(key, defaultValue as Float)
            "Boolean" -> return sp.getBoolean(key, defaultValue as Boolean)
            "HashSet" -> {
                return sp.getStringSet(key, defaultValue as Set<String?>)!!
            }
        }
        // A null or unmatched default skips the typed reads. The method then returns whatever is
        // stored under the key, or null, and ignores the default itself.
        return sp.all[key]
    }

    override fun remove(key: String) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().remove(key).commit()
    }
}
