/*
 * Shared UDP sending code. The constructor opens a DatagramSocket on an ephemeral port with a
 * receive timeout, and subclasses supply host, port and payload. send resolves the host and
 * transmits one datagram, receive blocks for one reply, and close releases the socket. The same
 * socket serves every send until close; after close it cannot be used again.
 */
package app.arp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public abstract class BaseUdpSender {

    public DatagramSocket socket;

    public byte[] payload;

    /**
     * Reused by every receive, so a later receive overwrites the data of an earlier packet;
     * replies longer than 1024 bytes are truncated.
     */
    public byte[] receiveBuffer = new byte[1024];

    public BaseUdpSender() throws SocketException {
        socket = new DatagramSocket();
        socket.setSoTimeout(1000);
    }

    public BaseUdpSender(int timeout) throws SocketException {
        socket = new DatagramSocket();
        socket.setSoTimeout(timeout);
    }

    public abstract String getHost();

    public abstract int getPort();

    public abstract byte[] getPayload();

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }

    public DatagramPacket receive() throws IOException {
        DatagramPacket datagramPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        // Blocks up to the socket timeout and then throws SocketTimeoutException, which is an
        // IOException.
        socket.receive(datagramPacket);
        return datagramPacket;
    }

    public void send() throws IOException {
        this.payload = getPayload();
        // The host is resolved on every send; a name that cannot be resolved throws
        // UnknownHostException.
        DatagramPacket datagramPacket = new DatagramPacket(payload, payload.length, InetAddress.getByName(getHost()), getPort());
        socket.send(datagramPacket);
    }
}
