/*
 * The four connection states stored in preferences; allValues returns them in declaration order.
 */
package com.pelsavio.entsecurity.saas.ztsa;

public enum ZtsaStatus {
    CONNECTING, CONNECTED, STOPPING, STOPPED;

    public static ZtsaStatus[] allValues() {
        return new ZtsaStatus[] { CONNECTING, CONNECTED, STOPPING, STOPPED };
    }
}
