/*
 * Retrofit GET of the proxy settings: trace id and authentication go in headers, and company id,
 * device id and platform go in the query string. The header is spelled x-Authentication here,
 * unlike HeartbeatApi's x-authentication; HTTP header names are case-insensitive, so both name the
 * same header.
 */
package app.api;

import com.pelsavio.tmws.android.agent.model.ProxySettingResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface ProxySettingsApi {
    @GET("/rest/ztna_endpoint/proxysettings")
    Observable<ProxySettingResponse> getProxySettings(@Header("x-trace-id") String traceId,
                                                         @Header("x-Authentication") String authentication,
                                                         @Query("companyid") String companyId,
                                                         @Query("deviceid") String deviceId,
                                                         @Query("platform") String platform);
}
