/*
 * Retrofit POST of a heartbeat with no body: authentication and trace id travel in the
 * x-authentication and x-trace-id headers, and the company and device ids travel in the query
 * string.
 */
package app.api;

import com.pelsavio.tmws.android.agent.model.HeartbeatResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface HeartbeatApi {
    @POST("/rest/ztna_endpoint/heartbeat")
    Observable<HeartbeatResponse> sendHeartbeat(
            @Header("x-authentication") String authentication,
            @Header("x-trace-id") String traceId,
            @Query("companyid") String companyId,
            @Query("deviceid") String deviceId
    );

}
