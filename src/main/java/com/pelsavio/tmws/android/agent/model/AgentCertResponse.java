/*
 * Holds a certificate reply as three public strings: the certificate, a server CA and a peer CA.
 */
package com.pelsavio.tmws.android.agent.model;

public class AgentCertResponse {

    public String cert;
    public String serverCA;
    public String peerCA;

}
