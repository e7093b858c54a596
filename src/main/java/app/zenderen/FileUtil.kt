/*
 * Deletes file trees and moves a legacy SharedPreferences file into MMKV. Migration reads the old
 * preferences through the framework and imports them. It then clears and commits the old store and
 * deletes its XML file, falling back to deleteOnExit when that delete fails.
 */
package app.zenderen

import android.content.Context
import android.text.TextUtils
import com.tencent.mmkv.MMKV
import com.pelsavio.android.base.util.Log
import java.io.File

object FileUtil {
    const val TAG = "FileUtil"

    @JvmStatic
    fun deleteRecursively(path: String?) {
        try {
            if (!TextUtils.isEmpty(path)) {
                val f = File(path!!)
                if (!f.exists()) {
                    return
                }
                // listFiles returns null for a plain file, so the loop is skipped and only the
                // file itself is deleted.
                f.listFiles()?.forEach {
                    deleteRecursively(it.absolutePath)
                }
                if (!f.delete()) {
                    Log.warn(TAG, "failed to delete file: $f, skip it")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * get old shared pref file
     */
    @JvmStatic
    fun getSharedPrefsFile(context: Context, name: String) =
        File(context.applicationInfo.dataDir + "/shared_prefs", "$name.xml")

    /**
     * migrate old shared pref to mmkv
     */
    @JvmStatic
    fun migrateSharedPrefs(context: Context, prefName: String, mmkv: MMKV) {
        // Path is built from the app's own data directory, so it follows the running user
        // or profile.
        val pref = getSharedPrefsFile(context, prefName)
        // if old shared pref exists
        if (pref.exists()) {
            Log.info(TAG, "migrating shared pref: ${pref.absolutePath}")
            val sharedPreferences = context.applicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            mmkv.importFromSharedPreferences(sharedPreferences)
            // commit writes the cleared store synchronously, before the XML file is deleted below.
            sharedPreferences.edit().clear().commit()
            Log.info(TAG, "migrated shared pref: ${pref.absolutePath}")
            val result = pref.delete()
            Log.info(TAG, (if (result) "succeeded" else "failed") + " to delete shared pref: ${pref.absolutePath}")
            if (!result) {
                pref.deleteOnExit()
            }
        } else {
            Log.info(TAG, "no old shared pref: ${pref.absolutePath}")
        }
    }
}
