/*
 * Request holding one token, which is set only through the constructor and kept in a private
 * field.
 */
package com.pelsavio.tmws.android.agent.model;

public class ConfigRequest {

    private String token;

    public ConfigRequest(String token) {
        this.token = token;
    }
}
