/*
 * Reports whether the active network is connected or connecting, using the context kept in
 * GlobalState.
 */
package app.zenderen

import android.content.Context
import android.net.ConnectivityManager
import com.pelsavio.android.base.util.Log

object NetworkUtil {

    @JvmStatic
    fun isNetworkAvailable(): Boolean {
        // Returns false until GlobalState.context has been set.
        val ctx = GlobalState.context ?: return false
        val connectivityManager =
            ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // A null active network means no connection.
        val isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        Log.verbose("isNetworkAvailable: $isNetworkAvailable")
        return isNetworkAvailable
    }
}
