// Stand-in for Firebase Performance (not served on Maven Central): no traces are recorded; the connection is handed back unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
