/*
 * Retrofit GET of the auth health endpoint, returning the raw Response so callers can read the
 * status code.
 */
package app.api;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;

public interface HealthApi {
    @GET("/v1/auth/health")
    Observable<Response<ResponseBody>> checkHealth();
}
