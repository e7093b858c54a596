/*
 * Response made of two nested objects: priv_network holds an agent template string and tunnel_info
 * holds a ztnp_client_ini string. It also gives a compact text form.
 */
package com.pelsavio.tmws.android.agent.model;

public class AppInfoResponse {

    public priv_network priv_network;
    public tunnel_info tunnel_info;

    public static class priv_network {
        public String agent_template;
    }
    public static class tunnel_info {
        public String ztnp_client_ini;
    }

    /**
     * priv_network and tunnel_info must both be non-null, since this reads a field from each. The
     * output looks like AppInfoResponse{p{agent_template='x'},t{ztnp_client_ini='y'}}.
     */
    @Override
    public String toString() {
        return "AppInfoResponse{" +
                "p{" +
                "agent_template='" + priv_network.agent_template + '\'' + "}," +
                "t{" +
                "ztnp_client_ini='" + tunnel_info.ztnp_client_ini + '\'' + "}" +
                '}';
    }
}
