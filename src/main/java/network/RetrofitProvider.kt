package network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** A Retrofit builder (OkHttp, Gson) for the product's REST services; the caller sets the base URL. */
class RetrofitProvider(
    val productId: String,
    val accountId: String?,
    val apiKey: String?
) {
    fun newBuilder(): Retrofit.Builder {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
    }
}
