/*
 * Response holding a token. toString prints it quoted, e.g. DeviceInfoResponse{token='abc'}.
 */
package com.pelsavio.tmws.android.agent.model;

public class DeviceInfoResponse {

    public String token;

    @Override
    public String toString() {
        return "DeviceInfoResponse{" +
                "token='" + token + '\'' +
                '}';
    }
}
