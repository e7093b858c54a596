/*
 * Retrofit GET whose whole relative path is supplied by the caller, with the two ids sent as the
 * user_id and device_id query parameters.
 */
package app.api;

import com.pelsavio.tmws.android.agent.model.AppInfoResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AppInfoApi {
    @GET("{path}")
    Observable<AppInfoResponse> getAppInfo(@Path(value = "path") String path, @Query("user_id") String userId, @Query("device_id") String deviceId);
}
