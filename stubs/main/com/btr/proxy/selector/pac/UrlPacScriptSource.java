// Stand-in for proxy-vole's UrlPacScriptSource (old com.btr.proxy package, not on Maven Central): reads the PAC script from a file:// or http(s) URL.
package com.btr.proxy.selector.pac;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class UrlPacScriptSource {
    private final String scriptUrl;

    public UrlPacScriptSource(String url) {
        this.scriptUrl = url;
    }

    /** The PAC script text; read on each call, without going through a proxy. */
    public String getScriptContent() throws java.io.IOException {
        URLConnection connection = new URL(scriptUrl).openConnection(Proxy.NO_PROXY);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public String toString() {
        return scriptUrl;
    }
}
