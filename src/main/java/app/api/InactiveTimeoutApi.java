package app.api;

import com.pelsavio.tmws.android.agent.model.InactiveConfigRequest;
import com.pelsavio.tmws.android.agent.model.InactiveConfigResponse;

import app.rx.ApiObservable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface InactiveTimeoutApi {
    @POST("/agentsvc/ext/v1/agent/inactive_timeout")
    ApiObservable<InactiveConfigResponse> getInactiveConfig(@Body InactiveConfigRequest request);
}
