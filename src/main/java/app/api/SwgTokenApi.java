package app.api;

import com.pelsavio.tmws.android.agent.model.SwgTokenResponse;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Header;

/** The SWG user token from the ZTNA host; the path is under agentsvc so the Cookie is sent. */
public interface SwgTokenApi {
    @GET("/agentsvc/ext/v1/agent/swg/token")
    Observable<SwgTokenResponse> getSwgToken(@Header("x-authentication") String authentication);
}
