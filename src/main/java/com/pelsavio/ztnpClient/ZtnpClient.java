/*
 * Defines the client's public API as an abstract class whose shared instance is
 * ZtnpClientImpl.INSTANCE. Callers start the service against a server address with a callback,
 * exchange packets as ByteBuffers through push and poll, then stop it.
 */
package com.pelsavio.ztnpClient;

import android.content.Context;

import java.nio.ByteBuffer;

import app.context.ZtnpClientImpl;

public abstract class ZtnpClient {
    public static ZtnpClient getInstance() {
        return ZtnpClientImpl.INSTANCE;
    }

    public abstract int start(final Context context, String ztnpServerAddress, final String inv, final String customId, final String clientId, final ZtnpServiceCallback callback);

    public abstract int startFast(final Context context, String ztnpServerAddress, final String inv, final String clientId, final ZtnpServiceCallback callback);

    public abstract void pushPacket(ByteBuffer buffer);

    public abstract ByteBuffer pollPacket();

    public abstract void stop(final Context context);

}
