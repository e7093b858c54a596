/*
 * Token reply whose status code is a string, unlike the integer codes above. The token sits under
 * data.usertoken.
 */
package com.pelsavio.tmws.android.agent.model;

public class SwgTokenResponse {

    public String statusCode;
    public String errMsg;
    public data data;

    public static class data {
        public String usertoken;
    }

}
