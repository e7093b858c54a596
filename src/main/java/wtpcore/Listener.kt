package wtpcore

/**
 * The host app's web threat protection settings: whether it is on and the rating server to ask.
 */
interface Listener {
    fun isEnabled(): Boolean

    fun getServer(use4Browser: Boolean): String
}
