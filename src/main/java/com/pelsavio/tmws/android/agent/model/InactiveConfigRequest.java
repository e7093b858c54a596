/*
 * Request for the inactivity setting that identifies the user and device with a token. The
 * constructor only copies its three arguments.
 */
package com.pelsavio.tmws.android.agent.model;

public class InactiveConfigRequest {

    public String user_id;
    public String device_id;
    public String token;

    public InactiveConfigRequest(String user_id, String device_id, String token) {
        this.user_id = user_id;
        this.device_id = device_id;
        this.token = token;
    }

}
