/*
 * Maps generic array and dict containers onto org.json, with arrays as JSONArray and dicts as
 * JSONObject. The kind is read from the Java class, not from keys. Key-based methods expect a
 * JSONObject and appendValue and getValues expect a JSONArray; a container of the other class
 * fails with ClassCastException.
 */
package com.pelsavio.dalvavan.server.foundation;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAdapter implements ContainerAdapter {
    public JsonAdapter() {
        super();
    }

    @Override
    public Object getValue(Object container, String key) {
        try {
            // JSONObject.get throws for an absent key, so a missing key reads as null.
            return ((JSONObject) container).get(key);
        } catch (JSONException exception) {
            return null;
        }
    }

    @Override
    public Object newContainer(String type) {
        if (type.equals("array"))
            return new JSONArray();
        if (type.equals("dict"))
            return new JSONObject();
        return null;
    }

    @Override
    public void appendValue(Object container, Object value) throws IOException, InstantiationException {
        ((JSONArray) container).put(value);
    }

    @Override
    public void setValue(Object container, String key, Object value) throws IOException, InstantiationException {
        try {
            ((JSONObject) container).put(key, value);
        } catch (JSONException exception) {
            // Keeps only the JSONException's text as the message.
            throw new InstantiationException(exception.toString());
        }
    }

    @Override
    public Iterable<String> getKeys(Object container) {
        JSONObject jsonObject = (JSONObject) container;
        // Keys are copied out, so callers iterate a snapshot rather than the live key iterator.
        Vector<String> keys = new Vector<String>();
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); )
            keys.add(iter.next());
        return keys;
    }

    @Override
    public boolean isType(String type, Object object) {
        if (type.equals("array"))
            return object instanceof JSONArray;
        if (type.equals("dict"))
            return object instanceof JSONObject;
        return false;
    }

    @Override
    public Iterable<Object> getValues(Object container) {
        JSONArray jsonArray = (JSONArray) container;
        Vector<Object> value = new Vector<Object>();
        // Values come back in index order.
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                value.add(jsonArray.get(i));
            } catch (JSONException exception) {
                // unreadable entries are skipped
            }
        }
        return value;
    }
}
