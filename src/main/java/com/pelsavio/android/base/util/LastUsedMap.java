/*
 * A LinkedHashMap that holds at most mMaxSize entries: after each put the map calls
 * removeEldestEntry and drops the eldest entry once the size passes the limit. With accessOrder
 * true, reads move entries to the end, so eviction becomes least-recently-used.
 */
package com.pelsavio.android.base.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LastUsedMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1231348123L;
    private int mMaxSize;

    public LastUsedMap(int maxSize) {
        this(maxSize, false);
    }

    public LastUsedMap(int maxSize, boolean accessOrder) {
        this(maxSize, 16, accessOrder);
    }

    public LastUsedMap(int maxSize, int initCapacity) {
        this(maxSize, initCapacity, false);
    }

    public LastUsedMap(int maxSize, int initCapacity, boolean accessOrder) {
        this(maxSize, initCapacity, 0.75F, accessOrder);
    }

    public LastUsedMap(int maxSize, int initCapacity, float loadFactor, boolean accessOrder) {
        super(initCapacity, loadFactor, accessOrder);
        mMaxSize = maxSize;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> entry) {
        // Example: with maxSize 3, a fourth put gives size 4, so this returns true and the eldest
        // entry goes.
        return size() > mMaxSize;
    }

}
