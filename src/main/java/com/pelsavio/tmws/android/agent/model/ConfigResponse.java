/*
 * Response carrying an authentication token and a proxy address.
 */
package com.pelsavio.tmws.android.agent.model;

public class ConfigResponse {

    public String authenticationToken;
    public String proxyAddress;

    /**
     * Prints both fields quoted, e.g. ConfigResponse{authenticationToken='abc',
     * proxyAddress='p:8080'}. A null field prints as null inside the quotes.
     */
    @Override
    public String toString() {
        return "ConfigResponse{" +
                "authenticationToken='" + authenticationToken + '\'' +
                ", proxyAddress='" + proxyAddress + '\'' +
                '}';
    }
}
