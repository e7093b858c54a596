package app.api;

import com.pelsavio.tmws.android.agent.model.DeviceInfoRequest;
import com.pelsavio.tmws.android.agent.model.DeviceInfoResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** Device registration on the ZTNA host; the path is under agentsvc so the Cookie is sent. */
public interface DeviceRegistrationApi {
    @POST("/agentsvc/ext/v1/agent/device")
    Observable<DeviceInfoResponse> register(@Body DeviceInfoRequest request);
}
