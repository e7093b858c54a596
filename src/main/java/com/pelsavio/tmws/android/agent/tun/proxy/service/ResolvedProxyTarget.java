package com.pelsavio.tmws.android.agent.tun.proxy.service;

import java.net.InetSocketAddress;

import m8.c;

/**
 * Simple class to encapsulate proxy target information.
 */
public final class ResolvedProxyTarget extends c {
    public final String host;
    public final int port;

    public ResolvedProxyTarget(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public final InetSocketAddress j() {
        try {
            return new InetSocketAddress(host, port);
        } catch (Exception e) {
            throw new RuntimeException("Unable resolve " + host);
        }
    }
}
