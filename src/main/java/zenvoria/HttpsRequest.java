/*
 * Points the SOAP transport at an HTTPS endpoint and makes it open its connection through
 * HttpsConnection.
 */
package zenvoria;

import java.io.IOException;

import transport.Connection;
import transport.SoapTransport;

public class HttpsRequest extends SoapTransport {
    public HttpsConnection connection;
    public final String host;
    public final int port;
    public final String path;

    public HttpsRequest(final String host, final int port, final String path, final int timeout) {
        super("https://" + host + ":" + port + path);
        this.connection = null;
        this.host = host;
        this.port = port;
        this.path = path;
        // This timeout is stored on the transport; the connect timeout is set separately inside
        // HttpsConnection.
        super.timeout = timeout;
    }

    /**
     * Each call opens a new connection and keeps it in the field, replacing the previous one.
     */
    @Override
    public Connection openConnection() throws IOException {
        this.connection = new HttpsConnection(this.host, this.port, this.path);
        return this.connection;
    }
}
