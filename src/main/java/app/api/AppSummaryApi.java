package app.api;

import com.pelsavio.tmws.android.agent.model.AppListRequest;
import com.pelsavio.tmws.android.agent.model.AppListResponse;

import app.rx.ApiObservable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AppSummaryApi {
    @POST("/agentsvc/ext/v1/agent/appsummary")
    ApiObservable<AppListResponse>  getAppSummary(@Body AppListRequest appListRequest);
}
