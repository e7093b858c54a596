package util

import android.content.Context

/**
 * Loads the scripts the PAC evaluator runs.
 */
object ScriptLoader {
    /** The asset's text with its line breaks, or "" when it can't be read. */
    fun readAsset(context: Context, name: String): String {
        return try {
            context.assets.open(name).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /** The PAC text ready to evaluate ("" for none). */
    fun wrapScript(pacScript: String?): String = pacScript ?: ""
}
