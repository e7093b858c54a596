package app.api;

import com.pelsavio.tmws.android.agent.model.AppInfoResponse;
import com.pelsavio.tmws.android.agent.model.AppListResponse;
import com.pelsavio.tmws.android.agent.model.HeartbeatResponse;
import com.pelsavio.tmws.android.agent.model.InactiveConfigResponse;
import com.pelsavio.tmws.android.agent.model.ProxySettingResponse;
import com.pelsavio.tmws.android.agent.model.SwgTokenResponse;

import java.io.File;

import io.reactivex.rxjava3.core.Observable;

/** The zero-trust REST calls (ZTNA host, ZTNP gateway, SWG host). */
public interface ZtnaDataSource {
    Observable registerDevice(String companyId, String deviceId);

    Observable<AppInfoResponse> fetchAppInfo(String companyId, String deviceId);

    Observable<InactiveConfigResponse> fetchInactiveConfig(String serverUrl, String companyId, String userId, String deviceId);

    Observable<AppListResponse> fetchAppList(String serverUrl, String companyId, String loginUserId, String loginUserToken, String encryptType);

    Observable<SwgTokenResponse> fetchSwgToken(String host);

    Observable<ProxySettingResponse> fetchProxySettings(String companyId, String deviceId);

    Observable<File> fetchPacFile();

    Observable<Boolean> checkProxyHealth(String proxy);

    Observable<HeartbeatResponse> sendSwgHeartbeat(String companyId, String deviceId);
}
