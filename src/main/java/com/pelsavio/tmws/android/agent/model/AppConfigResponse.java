/*
 * Response holder with one public string, ztnp_client_ini, which callers read directly.
 */
package com.pelsavio.tmws.android.agent.model;

public class AppConfigResponse {

    public String ztnp_client_ini;
}
