// Robolectric shadow for ContentShieldService's native engine libtmvpn (it reads the tun device and can't load on the JVM): it keeps the settings jni_start gives and, for each connection a test feeds it, calls the service's callbacks as the engine would; every verdict comes from the service.
package com.pelsavio.trendvpn.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ContentShieldService.class)
public class ShadowContentShieldService extends ShadowVpnService {
    @RealObject
    private ContentShieldService realService;

    /** Settings of the running engine (null while stopped). */
    public static class EngineSettings {
        public int tunFd;
        public int logLevel;
        public boolean checkTcpOnly;
        public boolean lockdown;
        public String proxyIp;
        public int proxyPort;
        public int[] httpPorts;
        public int[] httpsPorts;
    }

    private EngineSettings settings;

    @Implementation
    protected void jni_start(int tunFd, int logLevel, boolean checkTcpOnly, boolean lockdown, String proxyIP, int proxyPort,
                             int httpPortsCount, int[] httpPorts, int httpsPortsCount, int[] httpsPorts) {
        EngineSettings s = new EngineSettings();
        s.tunFd = tunFd;
        s.logLevel = logLevel;
        s.checkTcpOnly = checkTcpOnly;
        s.lockdown = lockdown;
        s.proxyIp = proxyIP;
        s.proxyPort = proxyPort;
        s.httpPorts = java.util.Arrays.copyOf(httpPorts, httpPortsCount);
        s.httpsPorts = java.util.Arrays.copyOf(httpsPorts, httpsPortsCount);
        settings = s;
    }

    @Implementation
    protected void jni_stop() {
        settings = null;
    }

    @Implementation
    protected void jni_done() {
        settings = null;
    }

    @Implementation
    protected void jni_updateParam(int logLevel, boolean checkTcpOnly) {
        if (settings != null) {
            settings.logLevel = logLevel;
            settings.checkTcpOnly = checkTcpOnly;
        }
    }

    @Implementation
    protected int jni_get_uid_by_local_port(int port) {
        return -1;
    }

    public EngineSettings getSettings() {
        return settings;
    }

    private void requireRunning() {
        if (settings == null) throw new IllegalStateException("tmvpn engine not started");
    }

    /** A DNS query read from the tun: true means the engine drops it. */
    public boolean dnsQuery(String domain) {
        requireRunning();
        return call("checkDNSQuery", Boolean.class, ClassParameter.from(String.class, domain));
    }

    /** A packet of uid's to ip:port read from the tun: true when the engine hands it to the service's packet path. */
    public boolean packet(int uid, String ip, int port) {
        requireRunning();
        if (!call("checkNeedHandleIp", Boolean.class, ClassParameter.from(int.class, uid),
                ClassParameter.from(String.class, ip), ClassParameter.from(int.class, port))) {
            return false;
        }
        call("handleIpPkt", Void.class, ClassParameter.from(int.class, uid), ClassParameter.from(byte[].class, new byte[0]),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, ip), ClassParameter.from(int.class, port));
        return true;
    }

    /** A new connection: the engine announces it, then asks whether to cut it (true = cut). */
    public boolean connect(int uid, String domain, String ip, int port, int protocol) {
        requireRunning();
        call("onTryConnect", Void.class, ClassParameter.from(int.class, uid), ClassParameter.from(String.class, domain),
                ClassParameter.from(int.class, port), ClassParameter.from(String.class, ip), ClassParameter.from(int.class, protocol));
        return call("checkConnection", Boolean.class, ClassParameter.from(int.class, uid), ClassParameter.from(String.class, ip),
                ClassParameter.from(int.class, port), ClassParameter.from(String.class, domain), ClassParameter.from(int.class, protocol));
    }

    /** A plain HTTP request on socket: the engine reports it, then asks for the page to answer with (null = let the server answer). */
    public byte[] httpRequest(int uid, int socket, String method, String host, String path, String ip, int port) {
        requireRunning();
        call("onHttpRequest", Void.class, ClassParameter.from(int.class, uid), ClassParameter.from(int.class, socket),
                ClassParameter.from(String.class, method), ClassParameter.from(String.class, host), ClassParameter.from(String.class, path),
                ClassParameter.from(String.class, ip), ClassParameter.from(int.class, port));
        return call("checkHttpBlockPage", byte[].class, ClassParameter.from(int.class, uid), ClassParameter.from(int.class, socket),
                ClassParameter.from(String.class, ip), ClassParameter.from(int.class, port));
    }

    @SuppressWarnings("unchecked")
    private <T> T call(String name, Class<T> type, ClassParameter<?>... args) {
        return (T) ReflectionHelpers.callInstanceMethod(ContentShieldService.class, realService, name, args);
    }
}
