/*
 * Sends HTTP GET and multipart POST requests through HttpURLConnection, with an optional HTTP or
 * SOCKS proxy and proxy credentials, and returns an HttpResponse holding the status code, body,
 * error state and elapsed time. getProxy parses the proxy string, GetConnection and httpPost open
 * the connection, and readContent buffers the body in memory and can also write it to a file under
 * savePath. Both request methods run an outer retry loop and an inner loop over rounds, and both
 * stop when a time budget of timeout × size is used up. State shared by the whole process includes
 * keep-alive system properties set when the class loads, one SSL socket factory installed as the
 * HTTPS default on every request, and one ProxyAuthenticator kept as the default Authenticator.
 */
package com.pelsavio.mars.marssdk.update;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelsavio.mars.marssdk.scan.EntityFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpGet {


    /**
     * Applies to the whole process, because the static initializer writes it into a JVM system
     * property the first time this class is used.
     */
    static final int MAX_CONNECTIONS = 10;

    /**
     * The same name is used by readContent to create the output file and by httpGet/httpPost to
     * build contentFile, so the two paths stay in step only while both use this constant.
     */
    private static final String CONTENTFILE = "contentfile";

    private static final String TAG_POST = "HttpPost";
    private static final String TAG_GET = "HttpGet";

    static {
        // 使用 Keep-Alive 复用连接
        System.setProperty("http.keepAlive", "true");

        // 连接池中保存的连接不多于 10 个
        System.setProperty("http.maxConnections", "" + MAX_CONNECTIONS);
    }

    /**
     * httpPost writes postContent exactly as given, so callers must already have encoded the body
     * as multipart parts separated by this boundary.
     */
    private static final String Boundary = "----------bWFycyBxdWVyeQ0----------";
    /**
     * One instance is shared and re-installed as the default HttpsURLConnection factory on each
     * request, so it affects every HTTPS connection opened without its own factory.
     */
    private static final NoSSLv3SocketFactory noSSLv3Factory = new NoSSLv3SocketFactory();

    /**
     * Replaces any file at path, but if the old file cannot be deleted the method returns without
     * writing; IO failures are only printed, so callers get no signal of failure.
     */
    private static void saveToFile(byte[] bytes, String path) {
        File f = new File(path);
        if (f.exists() && !f.delete()) {
            return;
        }

        try {
            f.createNewFile();
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(f));
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream into memory in 80-byte chunks. A read failure is thrown, so a timeout
     * is retried like one before the response and any other failure ends the attempt.
     */
    private static byte[] readContent(InputStream is, String savePath) throws IOException {

        ByteArrayOutputStream readContent = new ByteArrayOutputStream(80);
        byte[] read = new byte[80];
        int result = 0;
        while (true) {
            try {
                result = is.read(read, 0, read.length);
                if (result == -1) {
                    break;
                }
                readContent.write(read, 0, result);
            } catch (Exception e) {
                readContent.close();
                throw e;
            }
        }

        byte content[] = readContent.toByteArray();
        readContent.close();

        // save response content to file
        if (savePath != null && savePath.length() > 0) {
            EntityFile contentFile = new EntityFile(savePath, EntityFile.Store.OTHER).getOutputFile(CONTENTFILE);
            if (contentFile != null) {
                OutputStream fileOut = contentFile.getOutputStream();
                if (fileOut != null) {
                    fileOut.write(content);
                    fileOut.close();
                }
            }
        }

        return content;
    }

    private static Proxy getProxy(String proxyStr) {
        if (proxyStr == null || proxyStr.length() <= 0) {
            return Proxy.NO_PROXY;
        }

        int index = proxyStr.indexOf("://");


        String hostName = null;
        String portStr = null;
        Proxy.Type type = Proxy.Type.HTTP;
        if (index == -1) {
            hostName = proxyStr;
        } else {
            hostName = proxyStr.substring(index + 3);
            String typeStr = proxyStr.substring(0, index);
            // Any scheme starting with "socks" or "SOCKS" selects SOCKS; every other scheme, such
            // as "http" or "https", keeps the HTTP type.
            if (typeStr.startsWith("socks") || typeStr.startsWith("SOCKS")) {
                type = Proxy.Type.SOCKS;
            }
        }

        index = hostName.indexOf(':');
        if (index == -1) {
            return Proxy.NO_PROXY;
        }


        // A port that is not a number makes Integer.parseInt throw NumberFormatException, which
        // neither this method nor GetConnection catches.
        portStr = hostName.substring(index + 1);
        hostName = hostName.substring(0, index);

        Proxy proxy = new Proxy(type, new InetSocketAddress(hostName, Integer.parseInt(portStr)));

        return proxy;
    }

    /**
     * Returns null when the URL is malformed or opening fails, since those exceptions are only
     * printed. The request methods rely on later calls on the connection throwing in that case.
     */
    public static HttpURLConnection GetConnection(String uri, String proxyStr, String proxyUser, String proxyPass) {
        HttpURLConnection conn = null;
        URL url = null;
        try {
            NoSSLv3SocketFactory sf = noSSLv3Factory;
            HttpsURLConnection.setDefaultSSLSocketFactory(sf);
            url = new URL(uri);

            Proxy p = getProxy(proxyStr);
            // Callers compare against Proxy.NO_PROXY by reference, which works because getProxy
            // returns that exact constant whenever no proxy applies.
            if (p == Proxy.NO_PROXY) {
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            } else {
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection(p));
                // Credentials are sent only for HTTP proxies. A SOCKS proxy gets no header and no
                // Authenticator even when a user is given.
                if (proxyUser.length() != 0) {
                    if (p.type() == Proxy.Type.HTTP) {

                        String proxyHeader = Base64.encodeToString((proxyUser + ":" + proxyPass).getBytes(), Base64.NO_WRAP);
                        conn.setRequestProperty("Proxy-Authorization", "Basic " + proxyHeader);

                        // On API levels above 25 the same credentials are also registered through
                        // the process-wide Authenticator, in addition to the preemptive header.
                        if (Build.VERSION.SDK_INT > 25) {
                            setupProxyAuthenticator(p, proxyUser, proxyPass);
                        }

                    }
                }
            }

            // Asks the server not to compress, so the bytes readContent collects are the raw body.
            conn.setRequestProperty("Accept-Encoding", "identity");

            // The scheme is matched only in all-lowercase or all-uppercase form, and the cast
            // assumes an https URL produced an HttpsURLConnection.
            if (uri.startsWith("https") || uri.startsWith("HTTPS")) {
                HttpsURLConnection.setDefaultSSLSocketFactory(sf);
                ((HttpsURLConnection) conn).setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            }

            conn.setDoInput(true);
            conn.setRequestMethod("GET");

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Each outer attempt opens a fresh connection and HttpResponse. Inside it, each of up to size
     * rounds connects and reads the status; after a timeout the next round reopens the URL. The
     * first round that gets a status ends the call as a success. poll is not read here.
     */
    public static HttpResponse httpGet(String uri, String proxyStr, String proxyUser, String proxyPass, int timeout, int size, int poll, String savePath, String authStr) {

        // Timeouts at or below 3000 ms are raised to 3000. For example, 1000 becomes 3000 for both
        // connect and read.
        if (timeout <= 3000) {
            timeout = 3000;
        }

        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        HttpResponse ret = new HttpResponse();

        int MAX_RETRY = 10;
        int retry;
        // The loop runs at most MAX_RETRY times. Stopping in the first attempt leaves retry at 9,
        // so the final log reports 1 retry.
        for (retry = MAX_RETRY; retry-- > 0; ) {

            try {
                // connect
                ret = new HttpResponse();
                HttpURLConnection conn = GetConnection(uri, proxyStr, proxyUser, proxyPass);

                // authStr must not be null, and it is re-applied to every connection, because a
                // reopened connection does not inherit request properties.
                if (authStr.length() > 0) {
                    conn.setRequestProperty("Authorization", authStr);
                }

                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);

                BufferedInputStream bis = null;
                int i;
                // A round that gets any status code reaches the break below. Only a
                // SocketTimeoutException or a NullPointerException moves on to the next round.
                for (i = 0; i < size; i++) {
                    try {
                        // reconnect after a timeout, marking the retry round in the query
                        if (ret.errorCode == HttpResponse.ERROR_TIMEOUT) {
                            // close old connect
                            if (null != conn) {
                                conn.disconnect();
                            }


                            if (uri.contains("?")) {
                                conn = GetConnection(uri + "&b101=" + i, proxyStr, proxyUser, proxyPass);
                            } else {
                                conn = GetConnection(uri + "?b101=" + i, proxyStr, proxyUser, proxyPass);
                            }

                            if (authStr.length() > 0) {
                                conn.setRequestProperty("Authorization", authStr);
                            }
                            conn.setConnectTimeout(timeout);
                            conn.setReadTimeout(timeout);

                            // Counts reopened connections, not outer attempts.
                            ret.retryCode++;
                        }

                        // send request
                        conn.connect();

                        // get the response code
                        int responseCode = conn.getResponseCode();

                        ret.responseCode = responseCode;

                        // Only 2xx and 404 bodies are read. A 404 body comes from getErrorStream
                        // because getInputStream throws for that status. Other codes still count
                        // as a success, but content stays unset.
                        if ((responseCode >= 200 && responseCode < 300) || responseCode == 404) {

                            if (responseCode == 404) {
                                bis = new BufferedInputStream(conn.getErrorStream());
                            } else {
                                bis = new BufferedInputStream(conn.getInputStream());
                            }

                            ret.content = readContent(bis, savePath);
                            if (savePath != null) {
                                ret.contentFile = savePath + File.separator + CONTENTFILE;
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        //继续发送
                        ret.errorMsg = e.getMessage();
                        ret.errorCode = HttpResponse.ERROR_TIMEOUT;
                        Log.e(TAG_GET, "Exception:", e);
                        continue;
                    } catch (NullPointerException e) {
                        // no usable connection, try the next round
                        continue;
                    } finally {
                        // Runs after every round, including timed-out ones, so a timed-out
                        // connection is always disconnected before the next round reopens it.
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                Log.e(TAG_GET, "exception:", e);
                            }
                        }

                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    break;
                }

                // i < size only when a round reached the break. Running out of rounds leaves the
                // last timeout's error in place and falls through to another outer attempt.
                if (i < size) {
                    ret.errorMsg = null;
                    ret.errorCode = HttpResponse.NO_ERROR;
                    Log.d(TAG_GET, String.format("Success,round[%d], max retry [%d],timeout=[%d],cost=[%d],url[%s]", i, size, timeout, System.currentTimeMillis() - startTime, uri));
                    break;
                }

            } catch (Exception e) {
                // Catches failures outside the round loop, such as a malformed proxy port or a
                // null connection when authStr is set, and also non-timeout read or IO errors
                // inside it. The outer loop then tries again.
                ret.errorMsg = e.getMessage();
                ret.errorCode = HttpResponse.ERROT_OTHERS;
            }

            endTime = System.currentTimeMillis();
            // Caps the total time across attempts. With timeout 5000 and size 3, no new attempt
            // starts once more than 15000 ms have passed.
            if ((endTime - startTime) > (timeout * size)) {
                break;
            }
        } // end for

        endTime = System.currentTimeMillis();
        ret.time = endTime - startTime;

        // An error message left over means the last attempt failed. Otherwise a success that took
        // longer than one timeout is still logged as slow.
        if (ret.errorMsg != null && ret.errorMsg.length() != 0) {
            Log.e(TAG_GET, String.format(
                    "Network error=[%s],time cost=[%d],timeout=[%d],connect retry=[%d]",
                    ret.errorMsg, ret.time, timeout, MAX_RETRY - retry));
        } else if (ret.time > timeout) {
            Log.e(TAG_GET, String.format(
                    "Network time cost[%d > %d],fails retry=[%d]", ret.time,
                    timeout, MAX_RETRY - retry));
        }
        return ret;
    }

    /**
     * Builds the connection inline instead of through GetConnection, then writes the whole body
     * once per outer attempt before the round loop. Unlike httpGet, a timed-out round does not
     * reopen the connection or resend the body. Timeouts, budget, logging and the success rule
     * otherwise follow httpGet; poll is unused.
     */
    public static HttpResponse httpPost(String uri, byte[] postContent, String proxyStr, String proxyUser, String proxyPass, int timeout, int size, int poll, String savePath, String authStr) {

        if (timeout <= 3000) {
            timeout = 3000;
        }

        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();

        HttpResponse ret = new HttpResponse();
        int MAX_RETRY = 10;

        int retry;
        for (retry = MAX_RETRY; retry-- > 0; ) {

            ret = new HttpResponse();
            try {
                // connect
                NoSSLv3SocketFactory sf = noSSLv3Factory;
                HttpsURLConnection.setDefaultSSLSocketFactory(sf);
                URL url = new URL(uri);
                Proxy p = getProxy(proxyStr);
                HttpURLConnection conn = null;
                if (p == Proxy.NO_PROXY) {
                    conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                } else {
                    conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection(p));
                    if (proxyUser.length() != 0) {
                        if (p.type() == Proxy.Type.HTTP) {
                            String proxyHeader = Base64.encodeToString((proxyUser + ":" + proxyPass).getBytes(), Base64.NO_WRAP);
                            conn.setRequestProperty("Proxy-Authorization", "Basic " + proxyHeader);

                            if (Build.VERSION.SDK_INT > 25) {
                                setupProxyAuthenticator(p, proxyUser, proxyPass);
                            }
                        }
                    }
                }

                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);

                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (authStr.length() > 0) {
                    conn.setRequestProperty("Authorization", authStr);
                }


                if (uri.startsWith("https") || uri.startsWith("HTTPS")) {
                    HttpsURLConnection.setDefaultSSLSocketFactory(sf);
                    ((HttpsURLConnection) conn).setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                }

                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + Boundary);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");

                // Sends Content-Length equal to postContent.length and streams the body without
                // buffering. Writing any other number of bytes fails the attempt.
                conn.setFixedLengthStreamingMode(postContent.length);
                // A timeout while writing the body happens before the round loop, so the outer
                // catch records it as ERROT_OTHERS instead of ERROR_TIMEOUT.
                try(OutputStream os = conn.getOutputStream()) {
                    os.write(postContent);
                    os.flush();
                }

                BufferedInputStream bis = null;
                int i;
                // Every round reuses the same connection, which the finally block below
                // disconnects after each round.
                for (i = 0; i < size; i++) {
                    try {
                        // send request
                        conn.connect();

                        // get the response code
                        int responseCode = conn.getResponseCode();
                        ret.responseCode = responseCode;

                        if ((responseCode >= 200 && responseCode < 300) || responseCode == 404) {

                            if (responseCode == 404) {
                                bis = new BufferedInputStream(conn.getErrorStream());
                            } else {
                                bis = new BufferedInputStream(conn.getInputStream());
                            }

                            ret.content = readContent(bis, savePath);
                            if (savePath != null) {
                                ret.contentFile = savePath + File.separator + CONTENTFILE;

                            }
                        }
                    } catch (SocketTimeoutException e) {
                        //继续发送
                        ret.errorMsg = e.getMessage();
                        ret.errorCode = HttpResponse.ERROR_TIMEOUT;
                        Log.e(TAG_POST, "Exception:", e);
                        continue;
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                Log.e(TAG_POST, "finally", e);
                            }
                        }

                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    break;
                }

                if (i < size) {
                    ret.errorMsg = null;
                    ret.errorCode = HttpResponse.NO_ERROR;
                    Log.d(TAG_POST, String.format("Success,round[%d], max retry [%d],timeout=[%d],cost=[%d],size=[%d], url[%s]", i, size, timeout, System.currentTimeMillis() - startTime, postContent.length, uri));
                    break;
                }

            } catch (Exception e) {
                ret.errorMsg = e.getMessage();
                ret.errorCode = HttpResponse.ERROT_OTHERS;

            }

            endTime = System.currentTimeMillis();
            if ((endTime - startTime) > (timeout * size)) {
                break;
            }
        } // end of connect retry

        endTime = System.currentTimeMillis();
        ret.time = endTime - startTime;
        if (ret.errorMsg != null && ret.errorMsg.length() != 0) {
            Log.e(TAG_POST, String.format(
                    "Network error=[%s],time cost=[%d],timeout=[%d],connect retry=[%d]",
                    ret.errorMsg, ret.time, timeout, MAX_RETRY - retry));
        } else if (ret.time > timeout) {
            Log.e(TAG_POST, String.format(
                    "Network time cost[%d > %d],fails retry=[%d]", ret.time,
                    timeout, MAX_RETRY - retry));
        }
        return ret;
    }

    /**
     * A single instance is shared by all requests and is read and replaced only inside the
     * synchronized setupProxyAuthenticator.
     */
    private static ProxyAuthenticator proxyAuth = null;

    /**
     * The first call creates the authenticator and installs it as the JVM default. Later calls
     * build a temporary instance only to compare it, and update the shared one in place when
     * equals reports a difference. Every later call resets authCount to zero.
     */
    public static synchronized  void setupProxyAuthenticator(Proxy proxy, String user, String password) {
        if (proxyAuth == null) {
            proxyAuth = new ProxyAuthenticator(((InetSocketAddress) proxy.address()).getHostName(), ((InetSocketAddress) proxy.address()).getPort(), user, password);
            Authenticator.setDefault(proxyAuth);
        } else {
            ProxyAuthenticator temp = new ProxyAuthenticator(((InetSocketAddress) proxy.address()).getHostName(), ((InetSocketAddress) proxy.address()).getPort(), user, password);
            if (!proxyAuth.equals(temp)) {
                proxyAuth.setAuth(((InetSocketAddress) proxy.address()).getHostName(), ((InetSocketAddress) proxy.address()).getPort(), user, password);
                // Clearing the default before setting it again makes the runtime pick up the
                // updated object through a fresh setDefault call.
                Authenticator.setDefault(null);
                Authenticator.setDefault(proxyAuth);
            }
            proxyAuth.authCount = 0;
        }
    }
}
