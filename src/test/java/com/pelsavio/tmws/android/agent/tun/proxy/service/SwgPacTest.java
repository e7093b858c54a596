package com.pelsavio.tmws.android.agent.tun.proxy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.pelsavio.tmws.android.agent.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.context.AppContextHolder;
import proxy.pac.ProxyListParser;
import standin.ztna.HttpStandIn;

/** The SWG binder's "which proxy for this domain" (code 3): the local proxy only where the PAC proxies. */
@RunWith(RobolectricTestRunner.class)
public class SwgPacTest {
    private HttpStandIn upstream;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.application = RuntimeEnvironment.getApplication();
        AppContextHolder.initialize();
        upstream = new HttpStandIn();
        File pac = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cache.pac");
        Files.write(pac.toPath(), ("function FindProxyForURL(url, host) {"
                + " if (dnsDomainIs(host, '.corp.test')) return 'PROXY 127.0.0.1:" + upstream.port() + "';"
                + " return 'DIRECT'; }").getBytes(StandardCharsets.UTF_8));
        ConfigUtils.setLocalPacFileUri(pac.toURI().toString());
        ConfigUtils.localProxyPort = 18123;
    }

    @After
    public void tearDown() {
        upstream.close();
    }

    @Test
    public void binderNamesTheLocalProxyOnlyForDomainsThePacProxies() throws Exception {
        assertEquals("127.0.0.1:18123", proxyFor("app.corp.test"));
        assertNull(proxyFor("www.public.test"));
    }

    private static String proxyFor(String domain) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.pelsavio.ztsaClient.IRemoteSwgService");
            data.writeString(domain);
            new SwgProxyLoader().transact(3, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
