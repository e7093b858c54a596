/*
 * Decides per app and domain whether a connection should go through an upstream proxy named by the
 * SWG remote service, turning its "host:port" reply into a direct ProxyInfo. Every other path,
 * including failures, returns null, and binder death or other errors are handed to SwgAgent or
 * ZtsaHelper for recovery.
 */
package app.dorvalor.vpn

import android.net.ProxyInfo
import android.os.DeadObjectException
import app.zenderen.AndroidUtils
import com.pelsavio.android.base.util.Log
import com.pelsavio.entsecurity.common.vpn.VpnUtil
import com.pelsavio.entsecurity.saas.ztsa.SwgAgent
import com.pelsavio.entsecurity.saas.ztsa.ZtsaHelper
import com.pelsavio.entsecurity.saas.ztsa.ZtsaPreferences
import net.ixletra.callbacks.ProxyResolver

class ProxyChainHandler : ProxyResolver {

    override fun resolveProxy(uid: Int, domain: String): ProxyInfo? {
        Log.verbose(TAG, "checkNeedRedirectToProxy: $uid, $domain")
        try {
            // Both the stored connected flag and a live binding are needed before any remote call
            // is made.
            if (ZtsaPreferences.isSwgConnected() && SwgAgent.isBound()) {
                if (ZtsaPreferences.isSwgBypassValid()) {
                    return null
                }
                val appName = VpnUtil.getPackageForUid(uid)
                // A uid with no package name, or whose package is not in the SWG app set, is never
                // redirected.
                if (appName != null && appName in ZtsaPreferences.getSwgApps()) {
                    val redirectHost = SwgAgent.getRemoteService().checkHttpNeedRedirectUrl(domain)
                    if (!redirectHost.isNullOrEmpty()) {
                        Log.debug(TAG, "checkNeedRedirectToProxy, forward $uid, $appName, $domain ---> $redirectHost")
                        val redirectSplits = redirectHost.split(":")
                        if (redirectSplits.size >= 2) {
                            val proxyHost = redirectSplits[0].trim()
                            val proxyPort: Int = AndroidUtils.safeParseInt(redirectSplits[1].trim())
                            Log.info(
                                TAG,
                                "checkNeedRedirectToProxy, forward $uid, $appName, $domain ---> $proxyHost:$proxyPort"
                            )
                            return ProxyInfo.buildDirectProxy(proxyHost, proxyPort)
                        }
                    }
                }
            }
        } catch (deex: DeadObjectException) {
            // The remote SWG process is gone; its death handler runs only while the preferences
            // still mark SWG as connected.
            if (ZtsaPreferences.isSwgConnected()) {
                SwgAgent.onSwgDied()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Any other failure reloads app data, and the connection proceeds without a proxy.
            ZtsaHelper.reloadAppData()
        }
        return null
    }

    override val headers: Map<Any, Any>?
        get() = null

    companion object {
        private const val TAG = "Ztsa.ProxyChainHandler"
    }
}
