package com.pelsavio.ztnpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelsavio.entsecurity.Services.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.pelsavio.tmws.android.agent.ConfigUtils;
import com.pelsavio.tmws.android.agent.model.AppListResponse;
import com.pelsavio.ztsaClient.IRemoteZtnpService;
import com.pelsavio.ztsaClient.ZtnpRemoteServiceCallback;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.context.AppContextHolder;
import app.context.DomainCache;
import app.context.IpAddressMapper;
import app.context.IpConvert;
import standin.ztna.HttpStandIn;
import standin.ztnp.ZtnpGatewayStandIn;

/** ZTNP connect, relay and stop through the manager's binder, against REST and gateway stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ZtnpTunnelTest {

    private Application app;

    /** What the app's callback (the ztsaClient stub ZtnpAgent passes) was told. */
    static final class Calls extends ZtnpRemoteServiceCallback.Stub {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> ips = new CopyOnWriteArrayList<>();
        public void onStartSuccess(String d) { events.add("startSuccess"); }
        public void onStartFail(int c) { events.add("startFail " + c); }
        public void onStop() { events.add("stop"); }
        public void onNotify(String n) { events.add("notify " + n); }
        public void onForceLogout(int c) { events.add("logout " + c); }
        public void onDomainListUpdate(List<String> l) { events.add("domains " + l); }
        public void onIpListUpdate(List<String> l) { ips.addAll(l); }
        public void onTokenUpdate(String t) { events.add("token " + t); }
        public void onTokenExpire() { events.add("expire"); }
        public void onTunIpUpdate(String ip) { events.add("tunIp " + ip); }
        public void OnRuntimeError(int e) { events.add("error " + e); }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.application = app;
        AppContextHolder.initialize();
    }

    /** The next start of the service with the action (null: any), skipping other recorded starts (a bind is recorded too). */
    private Intent nextStarted(Class<?> service, String action) throws Exception {
        Intent[] found = new Intent[1];
        await("start of " + service.getSimpleName() + " " + action, () -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(i.getAction()))) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = ZtnpTunnelTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /** IPv4/UDP DNS query (id 0x1234, type A) from 10.0.0.2:5353 to dst:53. */
    private static byte[] dnsQuery(String dst, String name) throws Exception {
        ByteBuffer q = ByteBuffer.allocate(256);
        q.putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            q.put((byte) label.length()).put(label.getBytes(StandardCharsets.US_ASCII));
        }
        q.put((byte) 0).putShort((short) 1).putShort((short) 1);
        int dnsLen = q.position();
        ByteBuffer p = ByteBuffer.allocate(28 + dnsLen);
        p.put((byte) 0x45).put((byte) 0).putShort((short) (28 + dnsLen)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0);
        p.put(java.net.InetAddress.getByName("10.0.0.2").getAddress()).put(java.net.InetAddress.getByName(dst).getAddress());
        p.putShort((short) 5353).putShort((short) 53).putShort((short) (8 + dnsLen)).putShort((short) 0);
        p.put(q.array(), 0, dnsLen);
        return p.array();
    }

    /** IPv4/TCP SYN (no payload) from 10.0.0.2:40000 to dst:443. */
    private static byte[] tcpSyn(int dst) {
        ByteBuffer p = ByteBuffer.allocate(40);
        p.put((byte) 0x45).put((byte) 0).putShort((short) 40).putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0);
        p.put(new byte[]{10, 0, 0, 2}).putInt(dst);
        p.putShort((short) 40000).putShort((short) 443).putInt(1).putInt(0).put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putInt(0);
        return p.array();
    }

    private HttpStandIn rest;
    private ZtnpGatewayStandIn gw;
    private final Calls calls = new Calls();
    private IRemoteZtnpService remote;
    private ServiceController<ZtnpConnManageService> manager;
    private ServiceController<ZtnpConnService> conn;
    private String ini;

    /** Stand-ins answering as the ZTNA server and the gateway would, for one INI section "corp". */
    private void standIns(int inactiveStatus) throws Exception {
        rest = new HttpStandIn();
        gw = new ZtnpGatewayStandIn("section-token", "sk-1", "corp-svc");
        ini = "[common]\ncontroller_fqdn = " + rest.url() + "\nconnector_tun_ip = 100.64.0.1\ntun_ip = 100.64.0.2\n\n"
                + "[corp]\ntype = visitor\nztnps_addr = 127.0.0.1\nztnps_port = " + gw.port()
                + "\nztnps_token = section-token\nztnps_region = r1\nsk = sk-1\nserver_name = corp-svc\n";
        rest.reply("/agentsvc/ext/v1/agent/device", 200, "{\"token\":\"agent-token\"}");
        rest.reply("/agentsvc/ext/v1/agent/configuration", 200,
                "{\"tunnel_info\":{\"ztnp_client_ini\":" + org.json.JSONObject.quote(ini) + "}}");
        rest.reply("/certsvc/ext/v1/enrollment/companies/dev-1/certificates", 200,
                "{\"cert\":\"" + Base64.encodeToString(resource("/ztnp/client.p12"), Base64.NO_WRAP) + "\",\"serverCA\":"
                        + org.json.JSONObject.quote(new String(resource("/ztnp/ca.pem"), StandardCharsets.US_ASCII)) + "}");
        rest.reply("/agentsvc/ext/v1/agent/appsummary", 200, "{\"version\":\"7\",\"apps\":[{\"name\":\"wiki\",\"connectorGroupId\":\"corp\","
                + "\"domain\":[\"wiki.corp.example\"],\"ip\":[\"10.20.0.0/24\"],\"tcpPort\":[],\"udpPort\":[]}]}");
        rest.reply("/agentsvc/ext/v1/agent/inactive_timeout", inactiveStatus, "{\"enable\":false,\"timeout\":30}");
        gw.dnsAnswers.put("wiki.corp.example", "10.99.0.7");
    }

    /** The Secure-access start as ZtnpAgent makes it, with the services driven as the system would. */
    private void connect() throws Exception {
        manager = Robolectric.buildService(ZtnpConnManageService.class).create();
        remote = IRemoteZtnpService.RemoteZtnpServiceStub.asInterface(manager.get().onBind(new Intent()));
        // user, device, ZTNA address (from settings), cookie, callback, expiry, company
        remote.start("user-1", "dev-1", rest.url(), "sid=1", calls, System.currentTimeMillis() / 1000 + 3600, "co-1");
        Intent managerStart = nextStarted(ZtnpConnManageService.class, null);
        conn = Robolectric.buildService(ZtnpConnService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZtnpConnService.class), conn.get().onBind(new Intent()));
        manager.get().onStartCommand(managerStart, 0, 1);
        conn.get().onStartCommand(nextStarted(ZtnpConnService.class, "start"), 0, 1);
        await("start result", () -> calls.events.contains("startSuccess") || calls.events.stream().anyMatch(e -> e.startsWith("startFail")));
        assertTrue(calls.events.toString(), calls.events.contains("startSuccess"));
    }

    @After
    public void tearDown() throws Exception {
        if (conn != null) {
            conn.destroy();
            await("sessions closed", () -> calls.events.contains("stop"));
        }
        if (gw != null) {
            gw.close();
        }
        if (rest != null) {
            rest.close();
        }
        ZtnpConnService.tunnelPackets.clear();
    }

    @Test
    public void connectRegistersFetchesTheIniEnrollsAndOpensTheTunnel() throws Exception {
        standIns(401);
        connect();
        // token stored, INI written, certificate enrolled for the section's region
        assertEquals("agent-token", ConfigUtils.getTmZtnpToken());
        assertTrue(calls.events.contains("token agent-token"));
        assertEquals(ini, new String(java.nio.file.Files.readAllBytes(new java.io.File(app.getFilesDir(), "ztnp_config.ini").toPath()), StandardCharsets.UTF_8));
        assertTrue(rest.paths.contains("/certsvc/ext/v1/enrollment/companies/dev-1/certificates"));
        // routing tables from the app list
        assertTrue(calls.events.contains("tunIp 100.64.0.2"));
        assertTrue(calls.ips.containsAll(Arrays.asList("100.64.0.0/16", "10.20.0.0/24")));
        assertEquals("corp", DomainCache.lookupDomain("wiki.corp.example"));
        // TCP + 0x17, TLS with the agent certificate, mux, login, relay handshake, encrypted ping
        assertTrue(gw.firstByteSeen);
        assertEquals("1.2.0.0000", gw.logins.get(0).getString("version"));
        assertEquals("corp-svc", gw.handshakes.get(0).getString("proxy_name"));
        assertEquals("user-1 co-1 agent-token dev-1 relay", gw.relayAuths.get(0));
        await("first ping", () -> !gw.pings.isEmpty());
        // the inactive-timeout query answered 401: the token has expired
        await("token expiry", () -> calls.events.contains("expire"));
    }

    @Test
    public void relayGivesAppDomainsFakeIpsAndRestoresTheRealDestination() throws Exception {
        standIns(200);
        connect();
        // a DNS query for an app domain goes to the relay; the answer comes back with a fake IP
        remote.pushPacket(dnsQuery("100.64.0.2", "wiki.corp.example"));
        ByteBuffer answer = ZtnpConnService.tunnelPackets.poll(20, TimeUnit.SECONDS);
        assertNotNull("no DNS answer from the tunnel", answer);
        Ip4Packet reply = new Ip4Packet(answer);
        int fake = reply.udpHeader.dnsMessage.answers.get(0).getIpAddress().intValue();
        assertNotEquals(IpConvert.ipToInt("10.99.0.7"), fake);
        assertEquals(IpConvert.ipToInt("10.99.0.7"), IpAddressMapper.getRealIp(fake));
        // a packet to the fake IP is relayed with the real destination
        remote.pushPacket(tcpSyn(fake));
        await("relayed TCP packet", () -> gw.relayed.stream().anyMatch(p -> p[9] == 6));
        byte[] tcp = gw.relayed.stream().filter(p -> p[9] == 6).findFirst().get();
        assertEquals("10.99.0.7", IpConvert.intToIp(ByteBuffer.wrap(tcp, 16, 4).getInt()));
    }

    @Test
    public void stopEndsTheConnectionServiceAndClosesTheTunnel() throws Exception {
        standIns(200);
        connect();
        await("manager bound to the connection service", () -> manager.get().mService != null);
        remote.stop();
        conn.get().onStartCommand(nextStarted(ZtnpConnService.class, "stop"), 0, 2);
        conn.destroy();
        conn = null;
        await("stop", () -> calls.events.contains("stop") && gw.closedLinks > 0);
    }

    /** An IP range becomes aligned CIDR blocks in the routing table; domains map to their connector group. */
    @Test
    public void appListRangesBecomeCidrRoutesAndDomainsMapToTheirGroup() throws Throwable {
        AppListResponse list = new com.google.gson.Gson().fromJson("{\"version\":\"3\",\"apps\":["
                + "{\"name\":\"a\",\"connectorGroupId\":\"g1\",\"domain\":[\"git.corp.example\"],\"ip\":[\"10.10.0.1-10.10.0.6\",\"10.30.0.9\"],\"tcpPort\":[]},"
                + "{\"name\":\"b\",\"connectorGroupId\":\"\",\"domain\":[\"mail.corp.example\"],\"ip\":[\"10.40.0.0/16\"],\"tcpPort\":[]}]}", AppListResponse.class);
        ZtnpClientHelper.handleAppListResponse(true, null, list);

        for (int last = 1; last <= 6; last++) {
            assertEquals("10.10.0." + last, "g1", IpAddressMapper.lookupPrefix(IpConvert.ipToInt("10.10.0." + last)));
        }
        assertNull(IpAddressMapper.lookupPrefix(IpConvert.ipToInt("10.10.0.0")));
        assertNull(IpAddressMapper.lookupPrefix(IpConvert.ipToInt("10.10.0.7")));
        assertEquals("g1", IpAddressMapper.lookupPrefix(IpConvert.ipToInt("10.30.0.9")));
        assertNull(IpAddressMapper.lookupPrefix(IpConvert.ipToInt("10.30.0.10")));
        // an app without a connector group gets no route
        assertNull(IpAddressMapper.lookupPrefix(IpConvert.ipToInt("10.40.1.1")));
        assertEquals("g1", DomainCache.lookupDomain("git.corp.example"));
        assertNull(DomainCache.lookupDomain("mail.corp.example"));
    }
}
