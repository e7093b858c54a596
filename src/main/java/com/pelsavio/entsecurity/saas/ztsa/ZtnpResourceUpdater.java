/*
 * Fetches the app list for the current token with a JSON POST to the configured server and stores
 * the response body, posting ZTNP_RESOURCES_UPDATED on success.
 */
package com.pelsavio.entsecurity.saas.ztsa;

import android.text.TextUtils;

import com.pelsavio.unified.helpers.PreferenceStore;
import com.pelsavio.unified.helpers.StringHelper;

import java.util.Objects;

import okhttp3.Response;

import org.json.JSONObject;

public class ZtnpResourceUpdater extends StringHelper {

    public static String buildUrl(String subpath) {
        String uri = ZtsaPreferences.getZtnpFqdnServer();
        // Adds exactly one slash between base and subpath: base "srv" or "srv/" with subpath "a"
        // both give "srv/a".
        return uri.endsWith("/") ? uri + subpath : uri + "/" + subpath;
    }

    public static boolean updateAppList() {
        // Without a token nothing is sent and the method returns false.
        if (TextUtils.isEmpty(ZtsaPreferences.getZtnpToken())) {
            return false;
        }

        String url = buildUrl("agentsvc/ext/v1/agent/applist");
        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", ZtsaPreferences.getZtsaUser())
                    .put("device_id", PreferenceStore.getDeviceId())
                    .put("token", ZtsaPreferences.getZtnpToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // post, isSuccessful, logResponse and closeResponse are inherited from StringHelper.
        Response resp = post(url, null, null, "application/json", obj.toString());

        boolean ok = isSuccessful(resp);
        if (ok) {
            try {
                // A missing body throws here and is caught, so ok stays true but nothing is
                // stored.
                ZtsaPreferences.setZtnpResources(Objects.requireNonNull(resp.body()).string());
                org.greenrobot.eventbus.EventBus.getDefault().post(new ZtsaEvent(ZtsaEvent.EventType.ZTNP_RESOURCES_UPDATED));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            logResponse("failed to getZtnpResourceList", resp);
        }
        // The response is closed on both paths after its body has been read.
        closeResponse(resp);

        return ok;
    }
}
