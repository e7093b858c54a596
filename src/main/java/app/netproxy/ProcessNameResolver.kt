/*
 * Works out the current process's name and caches it, mainly to tell whether code runs in the
 * app's main process, whose name equals the package name.
 */
package app.netproxy

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.TextUtils

object ProcessNameResolver {
    @Volatile
    private var cachedProcessName: String? = null

    fun findCurrentProcessName(context: Context): String? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val procs = am.runningAppProcesses ?: return null
        for (proc in procs) {
            if (proc.pid == Process.myPid()) {
                proc.processName?.let { return it }
            }
        }
        return context.packageName
    }

    fun resolveProcessName(context: Context): String? {
        // A null or empty cache triggers a fresh lookup, so a failed lookup is tried again on the
        // next call.
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }
        cachedProcessName = findCurrentProcessName(context)
        return cachedProcessName
    }

    fun isMainProcess(context: Context): Boolean {
        val name = resolveProcessName(context)
        // An unknown name counts as the main process.
        return TextUtils.isEmpty(name) || TextUtils.equals(name, context.packageName)
    }
}
