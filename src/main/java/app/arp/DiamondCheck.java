/*
 * One-shot check used by ArpDetectHandler when another host carries the gateway MAC. It sends the
 * bytes of DIADCHECK to the given host on port 24313 and waits for one reply. A reply whose first
 * four bytes read DIAD yields false; no reply, any other reply or an IOException yields true. The
 * socket is closed after the probe, so each instance serves a single call.
 */
package app.arp;

import android.text.TextUtils;

import com.pelsavio.android.base.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;

public class DiamondCheck extends BaseUdpSender {

    public static final String TAG = "g";
    public final String requestMagic = "DIADCHECK";
    /**
     * Matches the length of responseMagic; only the first four reply bytes are compared.
     */
    public final int magicLength = 4;
    public final String responseMagic = "DIAD";
    public String host;
    public int port;

    public DiamondCheck(String host, int timeout) throws IOException {
        super(timeout);
        this.host = host;
        this.port = 24313;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public byte[] getPayload() {
        return requestMagic.getBytes();
    }

    public boolean probeDiamond() {
        boolean diamondResult = true;
        try {
            send();

            DatagramPacket datagramPacket = receive();
            byte[] receiveData = datagramPacket.getData();

            Log.info(TAG, "diamond receive = " + new String(receiveData));

            // getData returns the whole 1024-byte receive buffer whatever the reply's size, so
            // this length test passes for any reply.
            if (receiveData.length > magicLength) {
                StringBuilder value = new StringBuilder(magicLength);
                for (int i = 0; i < magicLength; i++) {
                    // Each byte is masked to 0–255 and turned into a char. trim then removes
                    // leading and trailing characters up to space, zero bytes included, so "DIA"
                    // followed by a zero byte trims to "DIA" and does not match.
                    value.append((char) ((int) (((long) receiveData[i]) & 255)));
                }
                String magicNum = value.toString().trim();
                Log.info(TAG, "magicNum = " + magicNum);

                if (!TextUtils.isEmpty(magicNum) && magicNum.equals(responseMagic)) {
                    Log.info(TAG, "diamond response is " + magicNum);

                    diamondResult = false;
                }
            }
        } catch (IOException e) {
            Log.info(TAG, "Exception happen");
            e.printStackTrace();
        } finally {
            close();
        }
        return diamondResult;
    }
}
