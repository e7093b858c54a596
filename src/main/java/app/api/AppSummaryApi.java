/*
 * Retrofit POST of an AppListRequest to the app-summary endpoint, returning an Observable that
 * issues the request each time it is subscribed.
 */
package app.api;

import com.pelsavio.tmws.android.agent.model.AppListRequest;
import com.pelsavio.tmws.android.agent.model.AppListResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AppSummaryApi {
    @POST("/agentsvc/ext/v1/agent/appsummary")
    Observable<AppListResponse>  getAppSummary(@Body AppListRequest appListRequest);
}
