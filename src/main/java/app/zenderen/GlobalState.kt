/*
 * Process-wide mutable holder for the app context, identity and configuration values shared across
 * the app. Apart from the cache, every field is nullable and null until assigned.
 */
package app.zenderen

import android.annotation.SuppressLint
import android.content.Context
import kotlinx.coroutines.CoroutineScope

@SuppressLint("StaticFieldLeak")
object GlobalState {
    /**
     * app context
     */
    @JvmStatic
    var context: Context? = null
    @JvmStatic
    var appKey: String? = null
    @JvmStatic
    var userId: String? = null
    @JvmStatic
    var appName: String? = null
    @JvmStatic
    var channel: String? = null
    @JvmStatic
    var buildId: String? = null
    /**
     * A plain HashMap with no locking, shared by every caller.
     */
    @JvmStatic
    val cache: HashMap<String, String> = hashMapOf()
    @JvmStatic
    var serviceList: List<String>? = null
    @JvmStatic
    var trustedPackages: List<String>? = null
    @JvmStatic
    var scope: CoroutineScope? = null
        /**
         * Other code can read the scope but cannot assign it.
         */
        private set
    @JvmStatic
    var email: String? = null
    @JvmStatic
    var deviceId: String? = null
    @JvmStatic
    var hostName: String? = null
}
