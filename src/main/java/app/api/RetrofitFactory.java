package app.api;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit instances for the zero-trust REST hosts: Gson bodies and RxJava3 calls over one shared
 * OkHttpClient.
 */
public final class RetrofitFactory {
    public static final OkHttpClient client = new OkHttpClient();

    private RetrofitFactory() {
    }

    public static Retrofit forBaseUrl(String baseUrl) {
        return build(client, baseUrl);
    }

    public static Retrofit forBaseUrlWithInterceptor(String baseUrl, Interceptor interceptor) {
        return build(client.newBuilder().addInterceptor(interceptor).build(), baseUrl);
    }

    public static Retrofit retrofitFor(String baseUrl) {
        return forBaseUrl(baseUrl);
    }

    private static Retrofit build(OkHttpClient okHttpClient, String baseUrl) {
        return new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }

    /** Adds the x-trace-id header the SWG endpoints take. */
    public static final class HeaderInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request().newBuilder()
                    .header("x-trace-id", UUID.randomUUID().toString())
                    .build();
            return chain.proceed(request);
        }
    }
}
