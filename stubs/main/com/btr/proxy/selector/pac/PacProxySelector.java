// Stand-in for proxy-vole's PacProxySelector (old com.btr.proxy package, not on Maven Central): runs FindProxyForURL in Rhino with the standard PAC helpers and turns its answer into java.net.Proxy entries.
package com.btr.proxy.selector.pac;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PacProxySelector {
    /** The standard PAC helper functions (Netscape PAC spec), in JavaScript over two Java calls. */
    private static final String PAC_HELPERS =
            "function isPlainHostName(h){return h.indexOf('.')<0;}\n"
            + "function dnsDomainIs(h,d){return h.length>=d.length&&h.substring(h.length-d.length)==d;}\n"
            + "function localHostOrDomainIs(h,hd){return h==hd||(h.indexOf('.')<0&&hd.indexOf(h+'.')==0);}\n"
            + "function dnsResolve(h){var r=String(Packages.com.btr.proxy.selector.pac.PacProxySelector.resolve(h));return r==''?null:r;}\n"
            + "function isResolvable(h){return dnsResolve(h)!=null;}\n"
            + "function myIpAddress(){return String(Packages.com.btr.proxy.selector.pac.PacProxySelector.myIp());}\n"
            + "function dnsDomainLevels(h){return h.split('.').length-1;}\n"
            + "function shExpMatch(s,p){var r=p.replace(/[.+^${}()|\\[\\]\\\\]/g,'\\\\$&').replace(/\\*/g,'.*').replace(/\\?/g,'.');return new RegExp('^'+r+'$').test(s);}\n"
            + "function _ip2n(ip){var p=ip.split('.');return ((+p[0])*16777216)+((+p[1])*65536)+((+p[2])*256)+(+p[3]);}\n"
            + "function isInNet(h,pat,mask){var ip=/^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(h)?h:dnsResolve(h);if(ip==null)return false;"
            + "var m=_ip2n(mask);return (_ip2n(ip)&m)==(_ip2n(pat)&m);}\n"
            + "function weekdayRange(){return true;}\nfunction dateRange(){return true;}\nfunction timeRange(){return true;}\n";

    private final UrlPacScriptSource source;

    public PacProxySelector(UrlPacScriptSource source) {
        this.source = source;
    }

    /** Proxies for the URI in the PAC's order; DIRECT is Proxy.NO_PROXY. */
    public List<Proxy> select(URI uri) {
        List<Proxy> result = new ArrayList<>();
        String answer;
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            cx.evaluateString(scope, PAC_HELPERS, "pac-helpers", 1, null);
            cx.evaluateString(scope, source.getScriptContent(), source.toString(), 1, null);
            Function find = (Function) scope.get("FindProxyForURL", scope);
            Object value = find.call(cx, scope, scope, new Object[]{uri.toString(), uri.getHost()});
            answer = Context.toString(value);
        } catch (Exception e) {
            result.add(Proxy.NO_PROXY);
            return result;
        } finally {
            Context.exit();
        }
        for (String entry : answer.split(";")) {
            String item = entry.trim();
            if (item.isEmpty()) continue;
            String[] parts = item.split("\\s+", 2);
            String type = parts[0].toUpperCase();
            if ("DIRECT".equals(type)) {
                result.add(Proxy.NO_PROXY);
            } else if (parts.length == 2 && ("PROXY".equals(type) || "HTTP".equals(type) || "HTTPS".equals(type) || "SOCKS".equals(type) || "SOCKS5".equals(type))) {
                String hostPort = parts[1].trim();
                int colon = hostPort.lastIndexOf(':');
                String host = colon > 0 ? hostPort.substring(0, colon) : hostPort;
                int port = colon > 0 ? Integer.parseInt(hostPort.substring(colon + 1)) : ("PROXY".equals(type) || "HTTP".equals(type) ? 80 : 1080);
                Proxy.Type proxyType = type.startsWith("SOCKS") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
                result.add(new Proxy(proxyType, InetSocketAddress.createUnresolved(host, port)));
            }
        }
        if (result.isEmpty()) {
            result.add(Proxy.NO_PROXY);
        }
        return result;
    }

    public static String resolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public static String myIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }
}
