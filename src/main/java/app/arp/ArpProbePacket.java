/*
 * Probe datagram for the ARP scan: host and port are set for each target before each send, and the
 * payload is a fixed 50-byte array built anew on every call.
 */
package app.arp;

import java.io.IOException;

public class ArpProbePacket extends BaseUdpSender {
    public String host;
    public int port;

    /**
     * Opens the inherited socket with its 1000 ms receive timeout; a SocketException is an
     * IOException and propagates to the caller.
     */
    public ArpProbePacket() throws IOException{
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    // NetBIOS node status (NBSTAT) query for the wildcard name "*"
    @Override
    public byte[] getPayload() {
        byte[] bytes = new byte[50];
        bytes[0] = 0;
        bytes[1] = 0;
        bytes[2] = 0;
        bytes[3] = 16;
        bytes[4] = 0;
        bytes[5] = 1;
        bytes[6] = 0;
        bytes[7] = 0;
        bytes[8] = 0;
        bytes[9] = 0;
        bytes[10] = 0;
        bytes[11] = 0;
        bytes[12] = 32;
        bytes[13] = 67;
        bytes[14] = 75;
        for (int i = 15; i < 45; i++) {
            bytes[i] = 65;
        }
        bytes[45] = 0;
        bytes[46] = 0;
        bytes[47] = 33;
        bytes[48] = 0;
        bytes[49] = 1;
        return bytes;
    }

    public void setHost(String str) {
        this.host = str;
    }

    public void setPort(int i) {
        this.port = i;
    }
}
