package com.pelsavio.android.base.util

/**
 * Process-wide logger; every call is dropped unless enabled is true and the call's level ordinal
 * is at least minLevel.
 */
object Log {

    /** The Mode. */
    private var mode = Mode.AppName
    /** Whether logging is enabled. */
    private var enabled = true
    /** The minimum log level to output. (default 0) */
    @JvmStatic
    var minLevel = LogLevel.v.ordinal
    /** The Tag Prefix. (default TMMS) */
    private var tagPrefix = "TMMS"

    /**
     * Selects how much caller detail buildTag adds after the tag prefix.
     */
    enum class Mode {
        AppName,
        AppNameWithClass,
        AppNameWithMethod
    }

    /** Log Level Enum  */

    enum class LogLevel {
        /**
         * Declaration order matters: ordinals rise from v (0) to n (5), and filtering compares
         * ordinals, so minLevel = n.ordinal silences every method here.
         */
        v,
        d,
        i,
        w,
        e,
        n
    }

    /**
     * Send a `VERBOSE` log message.
     *
     * @param msg message
     */
    @JvmStatic
    fun verbose(msg: String) {
        // The tag is built here, so in caller modes a stack walk runs even when the level is later
        // filtered out.
        verbose(buildTag(), msg)
    }

    /**
     * Send a `VERBOSE` log message.
     *
     * @param tag the tag of the log
     * @param msg message
     */
    @JvmStatic
    fun verbose(tag: String, msg: String) {
        if (enabled && LogLevel.v.ordinal >= minLevel) {
            android.util.Log.v(prefixTag(tag), msg)
        }
    }

    /**
     * Send a `DEBUG` log message.
     *
     * @param msg message
     */
    @JvmStatic
    fun debug(msg: String) {
        debug(buildTag(), msg)
    }

    /**
     * Send a `DEBUG` log message.
     *
     * @param tag the tag of the log
     * @param msg message
     */
    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (enabled && LogLevel.d.ordinal >= minLevel) {
            android.util.Log.d(prefixTag(tag), msg)
        }
    }

    /**
     * Send a `DEBUG` log message and log the throwable.
     *
     * @param tag the tag of the log
     * @param msg message
     * @param tr  the throwable to be logged
     */
    @JvmStatic
    fun debug(tag: String, msg: String, tr: Throwable?) {
        if (enabled && LogLevel.d.ordinal >= minLevel) {
            android.util.Log.d(prefixTag(tag), msg, tr)
        }
    }

    /**
     * Send an `INFO` log message.
     *
     * @param msg message
     */
    @JvmStatic
    fun info(msg: String) {
        info(buildTag(), msg)
    }

    /**
     * Send an `INFO` log message.
     *
     * @param tag the tag of the log
     * @param msg message
     */
    @JvmStatic
    fun info(tag: String, msg: String) {
        if (enabled && LogLevel.i.ordinal >= minLevel) {
            android.util.Log.i(prefixTag(tag), msg)
        }
    }

    /**
     * Send an `WARN` log message.
     *
     * @param msg message
     */
    @JvmStatic
    fun warn(msg: String) {
        warn(buildTag(), msg)
    }

    /**
     * Send an `WARN` log message.
     *
     * @param tag the tag of the log
     * @param msg message
     */
    @JvmStatic
    fun warn(tag: String, msg: String) {
        if (enabled && LogLevel.w.ordinal >= minLevel) {
            android.util.Log.w(prefixTag(tag), msg)
        }
    }

    /**
     * Send a `WARN` log message and log the throwable.
     *
     * @param tag the tag of the log
     * @param msg message
     * @param tr  the throwable to be logged
     */
    @JvmStatic
    fun warn(tag: String, msg: String, tr: Throwable?) {
        if (enabled && LogLevel.w.ordinal >= minLevel) {
            android.util.Log.w(prefixTag(tag), msg, tr)
        }
    }

    /**
     * Send an `ERROR` log message.
     *
     * @param msg message
     */
    @JvmStatic
    fun error(msg: String) {
        error(buildTag(), msg)
    }

    /**
     * Send an `ERROR` log message.
     *
     * @param tag the tag of the log
     * @param msg message
     */
    @JvmStatic
    fun error(tag: String, msg: String) {
        if (enabled && LogLevel.e.ordinal >= minLevel) {
            android.util.Log.e(prefixTag(tag), msg)
        }
    }

    /**
     * Send a `ERROR` log message and log the throwable.
     *
     * @param tag the tag of the log
     * @param msg message
     * @param tr  the throwable to be logged
     */
    @JvmStatic
    fun error(tag: String, msg: String, tr: Throwable?) {
        if (enabled && LogLevel.e.ordinal >= minLevel) {
            android.util.Log.e(prefixTag(tag), msg, tr)
        }
    }

    /**
     * Send a `ERROR` log message and log the throwable.
     *
     * @param msg message
     * @param tr the throwable to be logged
     */
    @JvmStatic
    fun error(msg: String, tr: Throwable?) {
        error(buildTag(), msg, tr)
    }

    /**
     * Builds a tag such as "TMMS", "TMMS-Foo" or "TMMS-Foo:bar" by the current mode; falls back to
     * the plain prefix when the stack is too short.
     */
    private fun buildTag(): String {
        when (mode) {
            Mode.AppNameWithClass -> {
                val stackTraceElements = Thread.currentThread().stackTrace
                // Fewer than four frames cannot reach past this object to a caller, so the prefix
                // alone is used.
                if (stackTraceElements != null && stackTraceElements.size >= 4) {
                    val callerInfo = extractCaller(stackTraceElements)
                    return tagPrefix + "-" + callerInfo[0]
                }
            }
            Mode.AppNameWithMethod -> {
                val stackTraceElements = Thread.currentThread().stackTrace
                if (stackTraceElements != null && stackTraceElements.size >= 4) {
                    val callerInfo = extractCaller(stackTraceElements)
                    return tagPrefix + "-" + callerInfo[0] + ":" + callerInfo[1]
                }
            }
            Mode.AppName -> return tagPrefix
        }
        return tagPrefix
    }

    /**
     * Leaves a tag already starting with the prefix unchanged, so "TMMS-Scan" is not turned into
     * "TMMS-TMMS-Scan".
     */
    fun prefixTag(tag: String): String {
        return if (tag.startsWith(tagPrefix)) tag else "$tagPrefix-$tag"
    }

    @JvmStatic
    private fun extractCaller(stackTraceElements: Array<StackTraceElement>): Array<String> {
        var skipping = false
        val callerInfo = arrayOf("Unknown", "Unknown")
        for (element in stackTraceElements) {
            val caller = element.className
            if (!skipping) {
                // Frames before the first Log frame belong to the thread and stack machinery, so
                // they are skipped too.
                if (caller == Log::class.java.name) {
                    skipping = true
                }
                continue
            } else if (caller != Log::class.java.name) {
                // Keeps only the last dotted segment: "a.b.Foo" gives "Foo".
                val parts = caller.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                callerInfo[0] = parts[parts.size - 1]
                callerInfo[1] = element.methodName
                break
            }
        }
        return callerInfo
    }

}
