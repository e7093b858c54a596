package api

import com.pelsavio.dalvavan.internal.api.auth.AuthApi
import com.pelsavio.dalvavan.internal.storage.WFConfigStorage
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** Builds the login REST client for a server address (the login's own by default). */
object AuthApiFactory {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun create(baseUrl: String): AuthApi {
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthApi::class.java)
    }

    /** The address the last login went to. */
    @JvmStatic
    fun createDefault(): AuthApi = create(WFConfigStorage.TMMS_AUTH_REGION_ADDRESS.getString())
}
