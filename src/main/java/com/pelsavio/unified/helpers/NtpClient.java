package com.pelsavio.unified.helpers;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Single-use SNTP client. The result fields are set only by a successful query.
 */
public class NtpClient {
    public long ntpTime;
    public long lastSyncElapsed;
    public long roundTripDelay;

    //Offset calculation:
    //<p>[(T2 - T1) + (T3 - T4)] / 2.
    //<p>T1: outbound transmit time reference. NTP client's originate timestamp
    //<p>T2: outbound receive time reference. NTP server's receive timestamp.
    //<p>T3: inbound transmit time reference. NTP server's transmit time reference
    //<p>T4: inbound receive time reference.
    //<p>offset in ms = [(T2 - T1) + (T3 - T4)] / 2

    public long getNtpTime() {
        return ntpTime;
    }

    /**
     * Reads four bytes as an unsigned big-endian 32-bit value. Each byte is first mapped to
     * 0..255, so byte -1 becomes 255.
     */
    public final long readTimestamp(byte[] buffer, int offset) {
        int b0 = (buffer[offset] & 0x80) == 0x80 ? (buffer[offset] & 0x7F) + 0x80 : buffer[offset];
        int b1 = (buffer[offset + 1] & 0x80) == 0x80 ? (buffer[offset + 1] & 0x7F) + 0x80 : buffer[offset + 1];
        int b2 = (buffer[offset + 2] & 0x80) == 0x80 ? (buffer[offset + 2] & 0x7F) + 0x80 : buffer[offset + 2];
        int b3 = (buffer[offset + 3] & 0x80) == 0x80 ? (buffer[offset + 3] & 0x7F) + 0x80 : buffer[offset + 3];
        return ((long)b0 << 24) + ((long)b1 << 16) + ((long)b2 << 8) + (long)b3;
    }

    /**
     * Converts seconds since 1900 to Unix milliseconds; OFFSET_1900_TO_1970_IN_SECONDS is (25550 +
     * 17) * 86400 = 2,208,988,800. The 32-bit fraction scales to milliseconds: 0x80000000 gives
     * 500.
     */
    public final long readNtpTime(byte[] buffer, int offset) {
        return (readTimestamp(buffer, offset) - OFFSET_1900_TO_1970_IN_SECONDS) * 1000
                + (readTimestamp(buffer, offset + 4) * 1000) / 0x100000000L;
    }

    public boolean query(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // set mode = 3 (client) and version = 3
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();

            // requestTime in NTP representation
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);

            // The reply is received into the request buffer and overwrites it, which is why the
            // offsets are read from buffer afterwards.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);

            socket.send(request);
            socket.receive(response);

            long responseTicks = SystemClock.elapsedRealtime();
            // Measured on the monotonic clock from requestTime, so a wall-clock change during the
            // exchange does not skew it.
            long responseTime = requestTime + (responseTicks - requestTicks);
            // The server copies our transmit timestamp into its originate field, so this reads
            // requestTime back at millisecond precision.
            long originateTime = readNtpTime(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readNtpTime(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readNtpTime(buffer, TRANSMIT_TIME_OFFSET);

            long offset = (receiveTime - originateTime) + (transmitTime - responseTime);

            // offset holds the doubled sum, and halving it here gives the formula above.
            ntpTime = responseTime + offset / 2;
            lastSyncElapsed = responseTicks;
            roundTripDelay = (responseTicks - requestTicks) - (transmitTime - receiveTime); // the time it took for the NTP request to be sent and for a response to be received, excluding the time the NTP server took to process the request.
            return true;
        } catch (SocketTimeoutException ex) {
            // timed out, report failure
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return false;
    }

    /**
     * The fraction is the millisecond part scaled to 2^32: 250 ms gives 0x40000000. Only the top
     * three fraction bytes carry it.
     */
    public final void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970_IN_SECONDS;

        // write seconds in big endian format.
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte)(seconds >> 0);

        long fractionPart = milliseconds * 0x100000000L / 1000L;

        buffer[offset++] = (byte)(fractionPart >> 24);
        buffer[offset++] = (byte)(fractionPart >> 16);
        buffer[offset++] = (byte)(fractionPart >> 8);

        // The lowest fraction byte is filled with a random value.
        double milliseconds1 = Math.random() * 0xFF;
        buffer[offset++] = (byte)milliseconds1;
    }

    // Number of seconds between Jan 1, 1900 and Jan 1, 1970
    // 70 years plus 17 leap days
    private static final long OFFSET_1900_TO_1970_IN_SECONDS = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;

    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int ORIGINATE_TIME_OFFSET = 24;
}
