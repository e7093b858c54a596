package transport;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import xml.SoapXmlSerializer;

/**
 * Posts a SOAP envelope over the Connection a subclass opens and parses the reply into it.
 */
public abstract class SoapTransport {
    public final String url;
    public int timeout = 20000;
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public SoapTransport(String url) {
        this.url = url;
    }

    public abstract Connection openConnection() throws IOException;

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        SoapXmlSerializer xw = new SoapXmlSerializer();
        xw.setOutput(bos, "UTF-8");
        envelope.write(xw);
        xw.flush();
        byte[] request = bos.toByteArray();
        if (debug) {
            requestDump = new String(request, "UTF-8");
        }

        Connection connection = openConnection();
        connection.setRequestHeader("User-Agent", "ksoap2-android/2.6.0+");
        if (envelope.version == SoapEnvelope.VER12) {
            connection.setRequestHeader("Content-Type", "application/soap+xml;charset=utf-8");
        } else {
            connection.setRequestHeader("SOAPAction", soapAction);
            connection.setRequestHeader("Content-Type", "text/xml;charset=utf-8");
        }
        connection.setRequestHeader("Connection", "close");
        connection.setRequestHeader("Content-Length", String.valueOf(request.length));
        connection.setRequestMethod("POST");

        InputStream is;
        try {
            OutputStream os = connection.getOutputStream();
            os.write(request);
            os.flush();
            os.close();
            is = connection.getInputStream();
        } catch (IOException e) {
            // A SOAP fault comes with an error status; its body is parsed like any reply.
            is = connection.getErrorStream();
            if (is == null) {
                connection.disconnect();
                throw e;
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            reply.write(buf, 0, n);
        }
        is.close();
        connection.disconnect();
        if (debug) {
            responseDump = new String(reply.toByteArray(), "UTF-8");
        }

        XmlPullParser xp = Xml.newPullParser();
        xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xp.setInput(new ByteArrayInputStream(reply.toByteArray()), null);
        envelope.parse(xp);
    }
}
