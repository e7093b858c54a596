/*
 * Proxy setting reply with a status code and error message, then data.android holding a PAC URL
 * and a list of browser names. Reading those needs both data and android to be non-null.
 */
package com.pelsavio.tmws.android.agent.model;

import java.util.List;

public class ProxySettingResponse {

    public int statusCode;
    public String errMsg;
    public data data;

    public static class data {
        public android android;
    }
    public static class android {
        public String PacURL;
        public List<String> topBrowsers;
    }
}
