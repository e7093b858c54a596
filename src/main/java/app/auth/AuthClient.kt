/*
 * Supplies one shared AuthApi built by Retrofit, by default against the stored auth region
 * address.
 */
package app.auth

import app.manager.WorryFreeManager
import app.network.ApiConfig
import com.pelsavio.dalvavan.internal.api.auth.AuthApi
import com.pelsavio.dalvavan.internal.storage.WFConfigStorage

object AuthClient {
    private var authApi: AuthApi? = null

    @Synchronized
    fun getAuthApi(loginUrl: String = WFConfigStorage.TMMS_AUTH_REGION_ADDRESS.getString()): AuthApi {
        // Retrofit base URLs must end in a slash: 'auth' becomes 'auth/'.
        val formatUrl = if (!loginUrl.endsWith("/")) {
            "$loginUrl/"
        } else {
            loginUrl
        }
        val retrofit = ApiConfig(WorryFreeManager.getContext()).retrofitBuilder().baseUrl(formatUrl).build()
        // Created only once, from the first call's URL; later calls return it.
        if (authApi == null) {
            authApi = retrofit.create(AuthApi::class.java)
        }
        return authApi!!
    }
}
