/*
 * Holds one upstream HTTP proxy picked by the PAC routing in Tun2HttpVpnService and hands it to
 * LittleProxy as a chained proxy. The socket address is built on each getChainedProxyAddress call,
 * not when the object is constructed.
 */
package com.pelsavio.tmws.android.agent.tun.proxy.service;

import java.net.InetSocketAddress;

import org.littleshoot.proxy.ChainedProxyAdapter;

/**
 * Simple class to encapsulate proxy target information.
 */
public final class ResolvedProxyTarget extends ChainedProxyAdapter {
    public final String host;
    public final int port;

    public ResolvedProxyTarget(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final InetSocketAddress getChainedProxyAddress() {
        try {
            return new InetSocketAddress(host, port);
        } catch (Exception e) {
            // The InetSocketAddress constructor throws for an out-of-range port. An unresolvable
            // host does not throw; it gives an unresolved address instead.
            throw new RuntimeException("Unable resolve " + host);
        }
    }
}
