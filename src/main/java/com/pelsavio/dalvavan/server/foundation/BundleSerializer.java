package com.pelsavio.dalvavan.server.foundation;

import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * XML property-list codec: Bundles (through BundleAdapter), JSON (through JsonAdapter) and string
 * sets. Arrays in a Bundle are keyed "0", "1", ...; byte arrays are &lt;data&gt;, dates use
 * DateUtils.
 */
public class BundleSerializer {

    public static String serialize(Object object) throws IOException {
        return write(object);
    }

    public static <T> T deserialize(Class<T> cls, String text) throws IOException, InstantiationException {
        return read(cls, text);
    }

    public static String toXml(Bundle bundle) throws IOException {
        return write(bundle);
    }

    public static <T> T fromXml(Class<T> cls, String text) throws IOException, InstantiationException {
        return read(cls, text);
    }

    private static ContainerAdapter adapterFor(Class<?> cls) {
        if (JSONObject.class.isAssignableFrom(cls) || JSONArray.class.isAssignableFrom(cls))
            return new JsonAdapter();
        return new BundleAdapter();
    }

    private static String write(Object root) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        ContainerAdapter adapter = (root instanceof JSONObject || root instanceof JSONArray) ? new JsonAdapter() : new BundleAdapter();
        writeValue(sb, adapter, root);
        sb.append("</plist>\n");
        return sb.toString();
    }

    private static void writeValue(StringBuilder sb, ContainerAdapter adapter, Object value) throws IOException {
        if (value == null || value == JSONObject.NULL) {
            sb.append("<string></string>\n");
        } else if (adapter.isType("dict", value)) {
            sb.append("<dict>\n");
            for (String key : adapter.getKeys(value)) {
                sb.append("<key>").append(escape(key)).append("</key>\n");
                writeValue(sb, adapter, adapter.getValue(value, key));
            }
            sb.append("</dict>\n");
        } else if (value instanceof Bundle && adapter.isType("array", value)) {
            Bundle b = (Bundle) value;
            sb.append("<array>\n");
            for (int i = 0; i < b.size(); i++)
                writeValue(sb, adapter, b.get(Integer.toString(i)));
            sb.append("</array>\n");
        } else if (adapter.isType("array", value)) {
            sb.append("<array>\n");
            for (Object item : adapter.getValues(value))
                writeValue(sb, adapter, item);
            sb.append("</array>\n");
        } else if (value instanceof Bundle || value instanceof JSONObject) {
            writeValue(sb, new BundleAdapter(), value);
        } else if (value instanceof Collection) {
            sb.append("<array>\n");
            for (Object item : (Collection<?>) value)
                writeValue(sb, adapter, item);
            sb.append("</array>\n");
        } else if (value instanceof Map) {
            sb.append("<dict>\n");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append("<key>").append(escape(String.valueOf(e.getKey()))).append("</key>\n");
                writeValue(sb, adapter, e.getValue());
            }
            sb.append("</dict>\n");
        } else if (value instanceof Boolean) {
            sb.append((Boolean) value ? "<true/>\n" : "<false/>\n");
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            sb.append("<integer>").append(value).append("</integer>\n");
        } else if (value instanceof Float || value instanceof Double) {
            sb.append("<real>").append(value).append("</real>\n");
        } else if (value instanceof byte[]) {
            sb.append("<data>").append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).append("</data>\n");
        } else if (value instanceof Date) {
            sb.append("<date>").append(DateUtils.formatDate((Date) value)).append("</date>\n");
        } else if (value instanceof String[]) {
            sb.append("<array>\n");
            for (String item : (String[]) value)
                writeValue(sb, adapter, item);
            sb.append("</array>\n");
        } else {
            sb.append("<string>").append(escape(value.toString())).append("</string>\n");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(Class<T> cls, String text) throws IOException, InstantiationException {
        if (text == null)
            throw new IOException("no property list");
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT
                    && !(event == XmlPullParser.START_TAG && !parser.getName().equals("plist")))
                event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT)
                return null;
            boolean collection = Collection.class.isAssignableFrom(cls);
            ContainerAdapter adapter = adapterFor(cls);
            Object value = readValue(parser, adapter);
            if (collection) {
                Collection<Object> result;
                try {
                    result = (Collection<Object>) cls.newInstance();
                } catch (IllegalAccessException e) {
                    throw new InstantiationException(e.toString());
                }
                if (value instanceof Bundle) {
                    Bundle b = (Bundle) value;
                    for (int i = 0; i < b.size(); i++)
                        result.add(b.get(Integer.toString(i)));
                }
                return (T) result;
            }
            if (!cls.isInstance(value))
                return null;
            return (T) value;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /** The parser stands on the value's start tag; on return it stands on its end tag. */
    private static Object readValue(XmlPullParser parser, ContainerAdapter adapter)
            throws IOException, XmlPullParserException, InstantiationException {
        String tag = parser.getName();
        switch (tag) {
            case "dict": {
                Object dict = adapter.newContainer("dict");
                String key = null;
                while (true) {
                    int event = parser.next();
                    if (event == XmlPullParser.END_TAG && parser.getName().equals("dict"))
                        return dict;
                    if (event == XmlPullParser.END_DOCUMENT)
                        throw new IOException("unterminated dict");
                    if (event != XmlPullParser.START_TAG)
                        continue;
                    if (parser.getName().equals("key")) {
                        key = parser.nextText();
                    } else {
                        Object v = readValue(parser, adapter);
                        if (key != null)
                            adapter.setValue(dict, key, v);
                        key = null;
                    }
                }
            }
            case "array": {
                Object array = adapter.newContainer("array");
                while (true) {
                    int event = parser.next();
                    if (event == XmlPullParser.END_TAG && parser.getName().equals("array"))
                        return array;
                    if (event == XmlPullParser.END_DOCUMENT)
                        throw new IOException("unterminated array");
                    if (event == XmlPullParser.START_TAG)
                        adapter.appendValue(array, readValue(parser, adapter));
                }
            }
            case "true":
                parser.next();
                return Boolean.TRUE;
            case "false":
                parser.next();
                return Boolean.FALSE;
            case "integer": {
                String s = parser.nextText().trim();
                long l = Long.parseLong(s);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                    return (int) l;
                return l;
            }
            case "real":
                return Double.parseDouble(parser.nextText().trim());
            case "data":
                return Base64.decode(parser.nextText().replaceAll("\\s", ""), Base64.DEFAULT);
            case "date":
                try {
                    return DateUtils.parseDate(parser.nextText().trim());
                } catch (ParseException e) {
                    throw new IOException(e);
                }
            default:
                return parser.nextText();
        }
    }
}
