/*
 * Keeps process-wide MARS client settings in mutable fields that callers fill through the
 * configure methods and read directly. Each lateinit field throws
 * UninitializedPropertyAccessException if read before the method that sets it has run: languageSet
 * needs configure, pattern credentials configurePattern, server credentials configureServer, and
 * the pattern ids configureSpecialServer. Values set later overwrite earlier ones.
 */
package app.settings

object MarsClientConfig {

    /*
     * marsClient information
     */
    var applicationId: String? = null
    lateinit var languageSet: String

    /*
     * mars_b_sdk* information
     */
    var isSdkEnabled = false
    var isDebugMode = false
    /**
     * Set only by configurePattern.
     */
    lateinit var marsPatternUrl: String
    lateinit var marsPatternUser: String
    lateinit var marsPatternPwd: String

    /*
     * App Information
     */
    var marsDeviceId: String? = null
    var marsAppKey: String? = null
    var marsBehaviorKey: String? = null
    /**
     * Stays 0 until a caller assigns it; no configure method sets it.
     */
    var marsVersion: Int = 0

    /*
     * MARS_SERVER
     */
    lateinit var marsServerUrl: String
    /**
     * Set only by configureServer.
     */
    lateinit var marsServerUser: String
    lateinit var marsServerPwd: String

    var logLevel: Int = 1

    /** Pattern update order: 1 = AU server only, 2 = mars then AU, 3 = AU then mars, else mars only. */
    var updateMode: Int = 0

    /** When set, a network error of a manual update is not reported. */
    var isBackgroundUpdate = false

    /** Whether UpdatePatternService may run a retry (update_reason 2) while auto update is on. */
    var isRetryUpdateAllowed = true

    /**
     * Reports isRetryUpdateAllowed unchanged, true unless a caller clears it.
     */
    fun canRetryUpdate(): Boolean = isRetryUpdateAllowed

    /**
     * Keys are unique; putParam replaces any earlier value, and getParam returns null for a key
     * never put.
     */
    val extraParams = HashMap<String, String>()

    /**
     * Unlike the two ids below, these stay null until configureSpecialServer runs.
     */
    var marsPatternSpecialServer: String? = null
    var marsPatternSpecialPath: String? = null
    lateinit var bitmapPatternId: String
    lateinit var socialPatternId: String

    fun configure(applicationId: String, languageSet: String) {
        this.applicationId = applicationId
        this.isDebugMode = isDebugMode
        this.languageSet = languageSet
    }

    fun configureSpecialServer(
        marsPatternSpecialServer: String,
        marsPatternSpecialPath: String,
        marsBitmapPatternId: String,
        marsSocialPatternId: String
    ) {
        this.marsPatternSpecialServer = marsPatternSpecialServer
        this.marsPatternSpecialPath = marsPatternSpecialPath
        this.bitmapPatternId = marsBitmapPatternId
        this.socialPatternId = marsSocialPatternId
    }

    fun configurePattern(
        marsPatternUrl: String,
        marsPatternUser: String,
        marsPatternPwd: String,
        marsPatternPath: String,
        marsPatternId: String
    ) {
        this.marsPatternUrl = marsPatternUrl
        this.marsPatternUser = marsPatternUser
        this.marsPatternPwd = marsPatternPwd
        // Path and id are kept in extraParams, so readers fetch them with getParam and these exact
        // keys.
        putParam("mars_sdk_pattern_path", marsPatternPath)
        putParam("mars_sdk_pattern_id", marsPatternId)
    }

    fun configureServer(marsServerUrl: String, marsServerUser: String, marsServerPwd: String) {
        this.marsServerUrl = marsServerUrl
        this.marsServerUser = marsServerUser
        this.marsServerPwd = marsServerPwd
    }

    fun putParam(key: String, value: String) {
        this.extraParams[key] = value
    }

    fun getParam(key: String): String? {
        return extraParams[key]
    }
}
