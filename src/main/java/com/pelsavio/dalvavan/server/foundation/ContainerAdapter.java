package com.pelsavio.dalvavan.server.foundation;

import java.io.IOException;

/**
 * How BundleSerializer reads and builds the containers of a property list ("array" and "dict").
 */
public interface ContainerAdapter {
    Object getValue(Object container, String key);

    Object newContainer(String type);

    void appendValue(Object container, Object value) throws IOException, InstantiationException;

    void setValue(Object container, String key, Object value) throws IOException, InstantiationException;

    Iterable<String> getKeys(Object container);

    boolean isType(String type, Object object);

    Iterable<Object> getValues(Object container);
}
