package app.scan3

import app.scan2.AppPrivacyInfo

/**
 * Engine state queries, listener attachment and reset.
 */
interface EngineListener {
    fun getPath(): String
    fun getErrorCode(): Int
    fun getMessage(): String
    fun isRunning(): Boolean
    fun isCancelled(): Boolean
    fun isPaused(): Boolean
    fun attachListener(binder: AppPrivacyInfo, flags: Int)
    fun reset()
}
