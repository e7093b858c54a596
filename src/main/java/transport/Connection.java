package transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The HTTP connection a SoapTransport sends its envelope over.
 */
public interface Connection {
    void setRequestHeader(String key, String value) throws IOException;

    void setRequestMethod(String method) throws IOException;

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    InputStream getErrorStream();

    List getHeaders() throws IOException;

    void disconnect() throws IOException;
}
