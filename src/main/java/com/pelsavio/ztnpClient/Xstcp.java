/*
 * Keeps one TLS-protected TCP connection to a server and multiplexes caller streams over it
 * through a native tcpmux library. The constructor builds an SSLContext from a PKCS12 client
 * certificate and a trust store holding one CA certificate, found by the tls key. The first
 * connect opens the socket, sends one lead byte, wraps the socket in a TlsChannel and initializes
 * the mux. Each connect then opens a mux stream and records it in mID. sendData and receiveData
 * map a caller key to a native call, read and write move raw bytes over TLS, and closeConnection
 * tears it down.
 */
package com.pelsavio.ztnpClient;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.Keep;

import com.pelsavio.tmws.android.agent.ConfigUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.elvishew.xlog.XLog;

import app.context.CertPinningTrustManager;
import app.context.PrefsStore;

import javax.net.ssl.SSLEngine;

import tlschannel.ClientTlsChannel;
import tlschannel.TlsChannel;

import crypto.CryptoUtils;

public class Xstcp {

    public static final String TAG = "ZTSA_" + Xstcp.class.getSimpleName();

    public SSLContext mSSLContext;

    /**
     * Maps each caller's spi key to the stream id returned by tcpmuxOpenStream. An empty map means
     * no live connection, and connect uses that to decide whether to open a new socket.
     */
    public final ConcurrentHashMap<Integer, Integer> mID = new ConcurrentHashMap<>();
    /**
     * Holds the caCert argument, which connect passes to the SSL engine as the peer host, so it is
     * the server name sent during the handshake.
     */
    public String mCaName;

    public TlsChannel tlsChannel;
    public SocketChannel socketChannel;
    /**
     * Handle from tcpmuxInit, passed to every later native call. It also appears in log tags as
     * "<handle>".
     */
    public int tcpmuxHandle;

    public Xstcp(InputStream cert, String caName, String caCert, String tls) throws IOException, NoSuchAlgorithmException {

        // Rewinds the certificate stream to its mark so the PKCS12 load reads from the start. A
        // plain InputStream without mark support throws IOException here.
        cert.reset();
        mCaName = caCert;
        cert.mark(0);

        try {
            mSSLContext = createSslContext(cert, tls);
        } catch (NoSuchAlgorithmException e) {
            XLog.tag(TAG).e(CryptoUtils.newBuilder("setup ssl context error: ").append(e.getMessage()).toString());
            throw new NoSuchAlgorithmException("tls version error", e);
        }

        // createSslContext returns null on any key-store or certificate error, so that case
        // surfaces here as a RuntimeException rather than a checked exception.
        if (mSSLContext == null) {
            throw new RuntimeException("can't setup ssl context");
        }
    }

    /**
     * Prefers TLSv1.3 and falls back to TLSv1.2. It throws only when neither protocol is
     * available, and returns null if the client certificate or trust store cannot be set up.
     */
    public final SSLContext createSslContext(InputStream cert, String tls) throws IOException, NoSuchAlgorithmException {
        KeyManagerFactory kmf;
        KeyStore clientCertPKCS12;

        SSLContext sslContext = null;

        try {
            sslContext = SSLContext.getInstance("TLSv1.3");
        } catch (NoSuchAlgorithmException e) {
            XLog.w("this device has no support for TLSV1.3, try fallback to TLSV1.2");
            try {
                sslContext = SSLContext.getInstance("TLSv1.2");
            } catch (NoSuchAlgorithmException e2) {
                XLog.e("opps! this device has no support for TLSV1.2");
                throw new NoSuchAlgorithmException("tls version no support");
            }
        }
        try {
            clientCertPKCS12 = KeyStore.getInstance("PKCS12");
            if (cert.markSupported()) {
                cert.mark(0);
            }
            // The keystore is loaded from the current stream position, which is why the caller
            // must have rewound the stream first.
            clientCertPKCS12.load(cert, "".toCharArray());

            // The pinning trust manager gets the store from buildTrustStore, which may be null
            // when no CA certificate could be parsed.
            TrustManager[] trtMgr = new TrustManager[]{
                    new CertPinningTrustManager(buildTrustStore(tls)),
            };

            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientCertPKCS12, null);
            sslContext.init(kmf.getKeyManagers(), trtMgr, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
            e.printStackTrace();
            XLog.tag(TAG).e(CryptoUtils.newBuilder("setup ssl context error: ").append(e.getMessage()).toString());
            return null;
        }
        return sslContext;
    }

    /**
     * The CA text comes first from the in-memory ConfigUtils.connecterCAs. Failing that, it comes
     * from preferences under "TM-ZTNP-CONNECTER-CA" followed by the tls key. It is parsed as X.509
     * and stored under the alias "CERT_A". An unparsable certificate raises CertificateException
     * outside the loop, so the method then returns an empty map instead of throwing.
     */
    public static HashMap<String, Certificate> loadCertificates(String tls) {
        String caCert;
        if (ConfigUtils.connecterCAs.containsKey(tls))
            caCert = (String) ConfigUtils.connecterCAs.get(tls);
        else
            caCert = PrefsStore.getInstance().prefs.getString("TM-ZTNP-CONNECTER-CA" + tls, "");
        HashMap<String, String> certsMap = new HashMap<>();
        certsMap.put("CERT_A", caCert);

        HashMap<String, Certificate> certificateMap = new HashMap<>();
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            for (String key : certsMap.keySet()) {
                InputStream caInput = null;
                try {
                    caInput = new ByteArrayInputStream(certsMap.get(key).getBytes("UTF-8"));
                    Certificate cert = certFactory.generateCertificate(caInput);
                    certificateMap.put(key, cert);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (caInput != null)
                            caInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return certificateMap;
    }

    public static KeyStore buildTrustStore(String tls) throws IOException {
        try {
            HashMap<String, Certificate> certificateMap = loadCertificates(tls);
            // An empty map gives a null store, which is passed to the trust manager as is.
            if (certificateMap.size() == 0) return null;
            KeyStore tus = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty in-memory store before the certificates are
            // added under their map keys.
            tus.load(null, null);

            ArrayList<Certificate> certs = new ArrayList<>();
            for (String key : certificateMap.keySet()) {
                Certificate cert = certificateMap.get(key);
                certs.add(cert);
                tus.setCertificateEntry(key, cert);
            }
            return tus;
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            XLog.tag(TAG).e(CryptoUtils.newBuilder("get trusted keystore error: ").append(e.getMessage()).toString());
            return null;
        }
    }

    /**
     * Send data.
     *
     * @param spi  key of a stream opened by {@link #connect}
     * @param data data to be sent
     * @return result of the native send, -1 if the stream is unknown.
     */
    @SuppressLint("DefaultLocale")
    public final int sendData(int spi, ByteBuffer data) {
        if (!mID.containsKey(spi)) {
            XLog.tag(TAG + String.format("<%d>", tcpmuxHandle)).e("invalid type:[%d] to call xstcp send", spi);
            return -1;
        }
        // Copies only the bytes between position and limit, and advances the caller's buffer. For
        // example, position 4 and limit 10 send 6 bytes and leave position at 10.
        int size = data.remaining();
        byte[] buffer = new byte[size];
        data.get(buffer, 0, size);
        return tcpmuxSend(tcpmuxHandle, mID.get(spi), buffer);
    }

    /**
     * Receive data.
     *
     * @param spi    key of a stream opened by {@link #connect}
     * @param expect expected length passed to the native receive
     * @return the data received, or null if the stream is unknown.
     */
    @SuppressLint("DefaultLocale")
    public final byte[] receiveData(int spi, int expect) {
        if (!mID.containsKey(spi)) {
            XLog.tag(TAG + String.format("<%d>", tcpmuxHandle)).e("invalid type:[%d] to call xstcp recv", spi);
            return null;
        }

        // The expect length is passed unchanged to the native receive, which decides how much is
        // returned.
        return tcpmuxRecv(tcpmuxHandle, mID.get(spi), expect);
    }

    /**
     * Opens a stream for the given key. The first call connects to the server, sets up TLS and
     * initializes the mux; later calls reuse that connection.
     *
     * @param ip   remote server ip addr
     * @param port remote server port
     * @param spi  key under which the new stream is registered
     * @return 0 success, -1 failed.
     */
    @SuppressLint("DefaultLocale")
    public final int connect(String ip, int port, int spi) {
        // Connection setup runs only while no stream is registered. A failed init or a failed
        // first stream open leaves mID empty, so the next call starts a fresh connection.
        if (mID.isEmpty()) {
            int connectSucc = -1;
            try {
                // A newly opened SocketChannel is blocking, so connect and write wait until they
                // complete.
                socketChannel = SocketChannel.open();
                InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
                socketChannel.connect(socketAddress);

                ByteBuffer heartBeatBuffer = ByteBuffer.allocate(16);
                // Only one byte is written. flip sets the limit to 1, so the remaining 15 bytes of
                // the buffer are never sent. This byte goes out in plain text before any TLS
                // traffic.
                heartBeatBuffer.put((byte) 0x17);
                heartBeatBuffer.flip();

                socketChannel.write(heartBeatBuffer);

                // The server name goes in the engine's peer host, which the TLS client sends as SNI.
                SSLEngine engine = mSSLContext.createSSLEngine(mCaName, port);
                engine.setUseClientMode(true);
                tlsChannel = ClientTlsChannel.newBuilder(socketChannel, engine).build();

                // A negative handle keeps connectSucc at -1, so the method returns failure before
                // any stream is opened.
                int handle = tcpmuxInit();
                if (handle >= 0) {
                    tcpmuxHandle = handle;
                    connectSucc = 0;
                }
            } catch (SocketException e1) {
                Log.e(TAG + String.format("<%d>", tcpmuxHandle), "cannot use socket", e1);
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            if (connectSucc < 0) {
                XLog.tag(TAG + String.format("<%d>", tcpmuxHandle)).d("can't connect to server, maybe network offline");
                return connectSucc;
            } else {
                XLog.tag(TAG + String.format("<%d>", tcpmuxHandle)).d("connect server successfully");
            }
        }
        // Reached on every successful call, and also when a connection already exists. A spi key
        // that is already registered is overwritten with the new stream id.
        int open_spi = tcpmuxOpenStream(tcpmuxHandle);

        if (open_spi > 0) {
            mID.put(spi, open_spi);
            return 0;
        } else {
            XLog.tag(TAG + String.format("<%d>", tcpmuxHandle)).e("tcpmux openstream failed");
            return -1;
        }
    }

    /**
     * Close all the connections.
     */
    @SuppressLint("DefaultLocale")
    public final void closeConnection() {
        XLog.tag(TAG + String.format("<%d>", tcpmuxHandle)).d("try close xstcp");

        // Clearing the map first means the next connect always rebuilds the connection, even if
        // the close below fails.
        mID.clear();

        try {
            ((ClientTlsChannel) tlsChannel).getUnderlying().close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (java.lang.NullPointerException e1) {
            return;
        }

        tcpmuxClose(tcpmuxHandle);
    }

    /**
     * Kept by name through code shrinking so it can be looked up at run time.
     */
    @Keep
    public byte[] read() {
        // A fresh 65535-byte buffer per call bounds a single read.
        ByteBuffer buffer = ByteBuffer.allocate(65535);
        try {
            int len = tlsChannel.read(buffer);
            // A result of -1 means end of stream and 0 means no data. Both are reported as null,
            // the same as an I/O error.
            if (len <= 0) {
                XLog.tag(TAG + String.format("<%d>", tcpmuxHandle)).t().e("tls read error:%d", len);
                return null;
            }
        } catch (IOException e) {
            XLog.tag(TAG + String.format("<%d>", tcpmuxHandle)).e(CryptoUtils.newBuilder("xtcp read get ioException: ").append(e.getMessage()).toString());
            return null;
        }
        // flip makes the byte count equal to the amount read. For example, 300 bytes read gives
        // position 300, and after flip the remaining count is 300, so a 300-byte array is
        // returned.
        buffer.flip();
        byte[] realByte = new byte[buffer.remaining()];
        buffer.get(realByte, 0, buffer.remaining());

        return realByte;
    }

    @Keep
    public int write(byte[] bytes) {
        try {
            // The count returned by the TLS write is ignored, so 0 means the call did not throw,
            // not that a given number of bytes went out.
            tlsChannel.write(ByteBuffer.wrap(bytes));
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } catch (java.lang.NullPointerException e1) {
            XLog.e("mchannel is null");
            return -1;
        }
        return 0;
    }

    private native int tcpmuxInit();

    /**
     * Opens a new stream on the mux; a value above 0 is the stream id.
     */
    public native int tcpmuxOpenStream(int tcpmuxHandle);

    private native int tcpmuxSend(int tcpmuxHandle, int cid, byte[] buffer);

    private native byte[] tcpmuxRecv(int tcpmuxHandle, int cid, int expect);

    private native int tcpmuxClose(int tcpmuxHandle);

    static {
        // Loads the native tcpmuxClient library when the class is initialized, before any native
        // method can run. If the library is missing, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("tcpmuxClient");
    }
}
