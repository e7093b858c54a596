/*
 * Adds agent identification headers to each HTTP message forwarded upstream, but only when the PAC
 * rules give a proxy list for the original request's URI. LittleProxy calls proxyToServerRequest
 * for every object sent toward the server. Only HttpMessage objects carry headers, so body chunks
 * pass through unchanged. One header holds the auth secret from ConfigUtils. Another holds a
 * pipe-separated device description that Tun2HttpVpnService.encrypt turns into hex. Returning null
 * lets the request continue instead of answering it locally.
 */
package com.pelsavio.tmws.android.agent.tun.proxy.service;

import android.os.Build;

import com.pelsavio.tmws.android.agent.ConfigUtils;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetAddress;

import io.netty.handler.codec.http.HttpResponse;

import org.littleshoot.proxy.HttpFiltersAdapter;

import proxy.pac.ProxyListParser;
import util.NetworkUtils;

/**
 * Filter that adds the agent headers to requests that go through a PAC proxy.
 */
public final class HeaderInjectingInterceptor extends HttpFiltersAdapter {
    public final Tun2HttpVpnService service;

    public HeaderInjectingInterceptor(Tun2HttpVpnService service, HttpRequest httpRequest) {
        super(httpRequest);
        this.service = service;
    }

    @Override
    public final HttpResponse proxyToServerRequest(HttpObject httpObject) {
        // The lookup uses originalRequest from the adapter, not httpObject. A null result means no
        // PAC match, but an empty list still counts as a match here.
        if (httpObject instanceof HttpMessage && ProxyListParser.selectProxies(originalRequest.uri()) != null) {
            HttpHeaders headers = ((HttpMessage) httpObject).headers();
            headers.add("X-TM-AGENT-AUTH", ConfigUtils.getTmHttpAuthSecret());
            InetAddress inetAddress = NetworkUtils.getLocalInetAddress();
            // This default keeps the first field of the info string non-null when no local address
            // is found.
            String ipAddress = "192.168.1.1"; // placeholder (don't send null)
            if (inetAddress != null) {
                ipAddress = inetAddress.getHostAddress();
            }
            // The six fields are joined by '|' in a fixed order: address, device id, host name,
            // "Android " plus the release, agent version and company id. That order is the layout
            // of the encrypted value.
            String info = String.format("%s|%s|%s|Android %s|%s|%s",
                    // IP address
                    ipAddress,
                    // Device id
                    ConfigUtils.getTmZtsaDeviceid(),
                    // Host name
                    inetAddress != null ? inetAddress.getHostName() : "android",
                    // OS Version
                    Build.VERSION.RELEASE,
                    // Agent version
                    "2.4.3.72",
                    // Company id
                    ConfigUtils.getTmZtsaCompanyid());
            String encryptHex = Tun2HttpVpnService.encrypt(service, info);
            // The prefix is added after encryption, so it stays readable in front of the hex text.
            encryptHex = "$ENC$" + encryptHex;
            headers.add("X-TM-AGENT-ENCRYPT-DATA", encryptHex);
            // This header is always added with an empty value.
            headers.add("X-TM-AGENT-NORMAL-DATA", "");
        }
        return null;
    }
}
