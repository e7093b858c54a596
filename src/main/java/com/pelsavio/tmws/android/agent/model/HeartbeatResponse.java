/*
 * Heartbeat reply with an integer status code, an error message, and a nested data object that
 * holds a user token.
 */
package com.pelsavio.tmws.android.agent.model;

public class HeartbeatResponse {

    public int statusCode;
    public String errMsg;
    public data data;

    public static class data {
        public String userToken;
    }

}
