/*
 * Request holder for app configuration, scoped by group, user and device, with a token. The
 * constructor only copies its four arguments into public fields.
 */
package com.pelsavio.tmws.android.agent.model;

public class AppConfigRequest {

    public String group_id;
    public String user_id;
    public String device_id;
    public String token;

    public AppConfigRequest(String group_id, String user_id, String device_id, String token) {
        this.group_id = group_id;
        this.user_id = user_id;
        this.device_id = device_id;
        this.token = token;
    }

}
