// Stand-in for ksoap2-android's SoapSerializationEnvelope (not on Maven Central): SoapObject bodies as .NET-style literal XML, the called members only.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        if (!(bodyOut instanceof SoapObject)) return;
        SoapObject so = (SoapObject) bodyOut;
        // dotNet: the request element declares its namespace as the default one and the parameters
        // sit in it, without type attributes.
        writer.startTag(dotNet ? "" : so.namespace, so.name);
        if (dotNet) writer.attribute(null, "xmlns", so.namespace);
        for (int i = 0; i < so.getPropertyCount(); i++) {
            String ns = dotNet ? "" : so.namespace;
            writer.startTag(ns, so.names.get(i));
            Object v = so.getProperty(i);
            if (v != null) writer.text(v.toString());
            writer.endTag(ns, so.names.get(i));
        }
        writer.endTag(dotNet ? "" : so.namespace, so.name);
    }

    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            bodyIn = readElement(parser);
        }
    }

    /** An element with child elements becomes a SoapObject, one with text only its String. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject so = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                hasChildren = true;
                String childName = parser.getName();
                so.addProperty(childName, readElement(parser));
            } else if (type == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_TAG || type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return hasChildren ? so : text.toString();
    }

    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject)) return bodyIn;
        SoapObject so = (SoapObject) bodyIn;
        if (so.getPropertyCount() == 0) return null;
        if (so.getPropertyCount() == 1) return so.getProperty(0);
        Vector<Object> ret = new Vector<>();
        for (int i = 0; i < so.getPropertyCount(); i++) ret.add(so.getProperty(i));
        return ret;
    }
}
