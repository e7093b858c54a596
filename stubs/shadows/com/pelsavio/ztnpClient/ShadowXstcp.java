// Stand-in for libtcpmuxClient (Xstcp's native tcpmux): its .so is built for Android; here a yamux-style stream multiplexer in Java over the TLS link, reading and writing through Xstcp.read()/write(byte[]) as the native code does.
package com.pelsavio.ztnpClient;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Frames: a 12-byte header (version 0, type, flags, stream id, length; big-endian) and, for data
 * frames, the payload. Types: 0 data, 1 window update, 2 ping, 3 go away. Flags: 1 SYN, 2 ACK,
 * 4 FIN, 8 RST. The client opens odd stream ids with a window update carrying SYN. One received
 * data frame is one tcpmuxRecv result; a closed link makes tcpmuxRecv return null.
 */
@Implements(Xstcp.class)
public class ShadowXstcp {
    public static final int TYPE_DATA = 0, TYPE_WINDOW = 1, TYPE_PING = 2, TYPE_GO_AWAY = 3;
    public static final int FLAG_SYN = 1, FLAG_ACK = 2, FLAG_FIN = 4, FLAG_RST = 8;

    private static final Map<Integer, Mux> MUXES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1);
    private static final byte[] CLOSED = new byte[0];

    @RealObject
    private Xstcp xstcp;

    static final class Mux {
        final Xstcp link;
        final AtomicInteger nextStream = new AtomicInteger(1);
        final Map<Integer, LinkedBlockingQueue<byte[]>> streams = new ConcurrentHashMap<>();
        volatile boolean closed;

        Mux(Xstcp link) {
            this.link = link;
        }

        synchronized int send(int type, int flags, int stream, byte[] payload, int length) {
            ByteBuffer frame = ByteBuffer.allocate(12 + (payload == null ? 0 : payload.length));
            frame.put((byte) 0).put((byte) type).putShort((short) flags).putInt(stream).putInt(length);
            if (payload != null) {
                frame.put(payload);
            }
            return closed ? -1 : link.write(frame.array());
        }

        void readLoop() {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            while (!closed) {
                byte[] chunk = link.read();
                if (chunk == null) {
                    break;
                }
                pending.write(chunk, 0, chunk.length);
                ByteBuffer buf = ByteBuffer.wrap(pending.toByteArray());
                while (buf.remaining() >= 12) {
                    int start = buf.position();
                    buf.get();
                    int type = buf.get();
                    int flags = buf.getShort() & 0xFFFF;
                    int stream = buf.getInt();
                    int length = buf.getInt();
                    if (type == TYPE_DATA && buf.remaining() < length) {
                        buf.position(start);
                        break;
                    }
                    if (type == TYPE_DATA) {
                        byte[] data = new byte[length];
                        buf.get(data);
                        LinkedBlockingQueue<byte[]> q = streams.get(stream);
                        if (q != null && length > 0) {
                            q.offer(data);
                        }
                    } else if (type == TYPE_PING && (flags & FLAG_SYN) != 0) {
                        send(TYPE_PING, FLAG_ACK, 0, null, length);
                    } else if (type == TYPE_GO_AWAY) {
                        closed = true;
                    }
                    if ((flags & (FLAG_FIN | FLAG_RST)) != 0 && streams.containsKey(stream)) {
                        streams.get(stream).offer(CLOSED);
                    }
                }
                byte[] rest = new byte[buf.remaining()];
                buf.get(rest);
                pending.reset();
                pending.write(rest, 0, rest.length);
            }
            closed = true;
            for (LinkedBlockingQueue<byte[]> q : streams.values()) {
                q.offer(CLOSED);
            }
        }
    }

    @Implementation
    protected int tcpmuxInit() {
        Mux mux = new Mux(xstcp);
        int handle = NEXT_HANDLE.getAndIncrement();
        MUXES.put(handle, mux);
        Thread reader = new Thread(mux::readLoop, "tcpmux reader " + handle);
        reader.setDaemon(true);
        reader.start();
        return handle;
    }

    @Implementation
    public int tcpmuxOpenStream(int tcpmuxHandle) {
        Mux mux = MUXES.get(tcpmuxHandle);
        if (mux == null || mux.closed) {
            return -1;
        }
        int id = mux.nextStream.getAndAdd(2);
        mux.streams.put(id, new LinkedBlockingQueue<>());
        return mux.send(TYPE_WINDOW, FLAG_SYN, id, null, 0) < 0 ? -1 : id;
    }

    @Implementation
    protected int tcpmuxSend(int tcpmuxHandle, int cid, byte[] buffer) {
        Mux mux = MUXES.get(tcpmuxHandle);
        if (mux == null || !mux.streams.containsKey(cid)) {
            return -1;
        }
        return mux.send(TYPE_DATA, 0, cid, buffer, buffer.length) < 0 ? -1 : buffer.length;
    }

    @Implementation
    protected byte[] tcpmuxRecv(int tcpmuxHandle, int cid, int expect) {
        Mux mux = MUXES.get(tcpmuxHandle);
        LinkedBlockingQueue<byte[]> q = mux == null ? null : mux.streams.get(cid);
        if (q == null) {
            return null;
        }
        try {
            byte[] data = q.take();
            if (data == CLOSED) {
                q.offer(CLOSED);
                return null;
            }
            return data;
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Implementation
    protected int tcpmuxClose(int tcpmuxHandle) {
        Mux mux = MUXES.remove(tcpmuxHandle);
        if (mux == null) {
            return -1;
        }
        mux.closed = true;
        for (LinkedBlockingQueue<byte[]> q : mux.streams.values()) {
            q.offer(CLOSED);
        }
        return 0;
    }
}
