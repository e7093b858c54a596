/*
 * Builds a Thread that runs the given block. Daemon, priority, name and context class loader are
 * applied only when set, and the thread starts unless start is false.
 */
package thread.util

import functions.ZeroArgFunction

object ThreadBuilder {
    @JvmStatic
    fun startThread(
        start: Boolean = true,
        daemon: Boolean = false,
        loader: ClassLoader? = null,
        name: String? = null,
        priority: Int = -1,
        block: ZeroArgFunction<Unit?>
    ): Thread {
        val thread: Thread = object : Thread() {
            override fun run() {
                block.invoke()
            }
        }
        if (daemon) {
            thread.setDaemon(true)
        }
        // With the default -1, the thread keeps its inherited priority. For example, 5 is applied
        // but 0 is skipped.
        if (priority > 0) {
            thread.setPriority(priority)
        }
        if (name != null) {
            thread.setName(name)
        }
        if (loader != null) {
            thread.setContextClassLoader(loader)
        }
        // Settings are applied before start because setDaemon throws on a running thread.
        if (start) {
            thread.start()
        }
        return thread
    }
}
