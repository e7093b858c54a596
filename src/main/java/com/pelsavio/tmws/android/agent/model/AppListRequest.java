/*
 * Request for the app list that identifies the user and device with a token and a version string.
 * The constructor only assigns its four arguments.
 */
package com.pelsavio.tmws.android.agent.model;

public class AppListRequest {

    public String user_id;
    public String device_id;
    public String token;
    public String version;

    public AppListRequest(String user_id, String device_id, String token, String version) {
        this.user_id = user_id;
        this.device_id = device_id;
        this.token = token;
        this.version = version;
    }
}
