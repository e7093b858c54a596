// Robolectric shadow for TmmsJni: libtmwtp can't load on Linux; splits URLs, builds the query for the stand-in rating server and parses its JSON answer.
package com.pelsavio.tmmssuite.wtp.urlcheck.jni;

import android.net.Uri;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TmmsJni.class)
public class ShadowTmmsJni {

    @Implementation
    public static int init(int mode) {
        return 0;
    }

    /** host (with any port) and path ("/" when none) of url, with or without a scheme. */
    @Implementation
    public static int getURLInfo(String url) {
        String s = url;
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        int slash = s.indexOf('/');
        TmmsJni.host = slash < 0 ? s : s.substring(0, slash);
        TmmsJni.path = slash < 0 ? "/" : s.substring(slash);
        return TmmsJni.host.isEmpty() ? -1 : 0;
    }

    /** The stand-in server's query: server + "/rate?host=&path=&port=". */
    @Implementation
    public static String getRequestURL(String host, String path, String port, String server, boolean secure) {
        return server + "/rate?host=" + Uri.encode(host) + "&path=" + Uri.encode(path) + "&port=" + port;
    }

    /** {"type","score","risk","wildcard","ttl"} into the static fields; 0 on success. */
    @Implementation
    public static int parseResponse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            TmmsJni.type = o.getInt("type");
            TmmsJni.score = o.getInt("score");
            TmmsJni.risk = o.getInt("risk");
            TmmsJni.wildcardLevel = o.getInt("wildcard");
            TmmsJni.timeToLive = o.getLong("ttl");
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
