/*
 * Adapts an HttpsURLConnection to the transport's Connection interface, so a SOAP transport can
 * set the method and headers, write the request body and read the reply through it. The connection
 * is opened in the constructor, and each method forwards to it.
 */
package zenvoria;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import pairs.Header;
import transport.Connection;

public class HttpsConnection implements Connection {
    public HttpsURLConnection connection;

    public HttpsConnection(final String host, final int port, final String path) throws IOException {
        // Firebase Performance wraps the connection for monitoring. The cast needs the wrapped
        // object to still be an HttpsURLConnection, or the constructor throws ClassCastException.
        final URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL("https", host, port, path).openConnection());
        this.connection = (HttpsURLConnection)urlConnection;
        // The connect timeout is fixed at 10 s, and output is enabled so a request body can be
        // written.
        this.connection.setConnectTimeout(10000);
        this.connection.setUseCaches(false);
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
    }

    @Override
    public InputStream getErrorStream() {
        return this.connection.getErrorStream();
    }

    @Override
    public void setRequestHeader(final String key, final String value) throws IOException {
        this.connection.setRequestProperty(key, value);
    }

    @Override
    public void setRequestMethod(final String method) throws IOException {
        this.connection.setRequestMethod(method);
    }

    /**
     * Flattens the header map into one Header per value, so a name with two values gives two
     * entries. HttpURLConnection lists its status line under a null key, and that entry appears
     * here as well.
     */
    @Override
    public List getHeaders() throws IOException {
        final Map<String, List<String>> headerFields = this.connection.getHeaderFields();
        final Set<String> keySet = headerFields.keySet();
        final LinkedList<Header> list = new LinkedList<Header>();
        for (String key : keySet) {
            final List<String> list2 = headerFields.get(key);
            for (int i = 0; i < list2.size(); ++i) {
                list.add(new Header(key, list2.get(i)));
            }
        }
        return list;
    }

    @Override
    public void disconnect() throws IOException {
        this.connection.disconnect();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return this.connection.getOutputStream();
    }
}
