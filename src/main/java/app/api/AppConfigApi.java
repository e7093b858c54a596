/*
 * Declares one Retrofit POST that sends an AppConfigRequest as the body and returns an unstarted
 * Call, which the caller must execute or enqueue.
 */
package app.api;

import com.pelsavio.tmws.android.agent.model.AppConfigRequest;
import com.pelsavio.tmws.android.agent.model.AppConfigResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AppConfigApi {
    @POST("/agentsvc/ext/v1/agent/configuration/group")
    Call<AppConfigResponse> getConfiguration(@Body AppConfigRequest appConfigRequest);
}
