/*
 * Retrofit POST that sends an InactiveConfigRequest as the body and emits the parsed
 * InactiveConfigResponse once per subscription.
 */
package app.api;

import com.pelsavio.tmws.android.agent.model.InactiveConfigRequest;
import com.pelsavio.tmws.android.agent.model.InactiveConfigResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface InactiveTimeoutApi {
    @POST("/agentsvc/ext/v1/agent/inactive_timeout")
    Observable<InactiveConfigResponse> getInactiveConfig(@Body InactiveConfigRequest request);
}
