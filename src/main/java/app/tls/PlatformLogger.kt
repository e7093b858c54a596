package app.tls

import android.util.Log

/**
 * Writes one java.util.logging record to the Android log, under a tag made from the logger name
 * (Android tags are at most 23 characters), with the throwable's stack trace appended.
 */
internal object PlatformLogger {
    fun log(loggerName: String, logLevel: Int, message: String, t: Throwable?) {
        val tag = loggerName.takeLast(23)
        val text = if (t != null) message + "\n" + Log.getStackTraceString(t) else message
        Log.println(logLevel, tag, text)
    }
}
