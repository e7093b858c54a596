// Stand-in for the ZTNP gateway/connector (tests only): TCP on 127.0.0.1, one 0x17 byte, then TLS (client certificate required), the yamux-style mux of ShadowXstcp, frp-style login and visitor handshake, encrypted pings, and a relay that answers DNS queries and records the packets it gets.
package standin.ztnp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class ZtnpGatewayStandIn implements AutoCloseable {
    private final ServerSocket server;
    private final SSLContext tls;
    private final String token;
    private final String sk;
    private final String serverName;
    /** DNS name → IPv4 address the relay answers with. */
    public final Map<String, String> dnsAnswers = new ConcurrentHashMap<>();
    public final List<JSONObject> logins = new CopyOnWriteArrayList<>();
    public final List<JSONObject> handshakes = new CopyOnWriteArrayList<>();
    public final List<String> relayAuths = new CopyOnWriteArrayList<>();
    /** Decrypted pings whose privilege key matched md5(token + timestamp). */
    public final List<JSONObject> pings = new CopyOnWriteArrayList<>();
    /** IP packets received on relay streams (frame type 0), header removed. */
    public final List<byte[]> relayed = new CopyOnWriteArrayList<>();
    public volatile boolean firstByteSeen;
    public volatile int closedLinks;

    /** server.p12 (password "standin") is the gateway's key; ca.pem signs the agent certificates it accepts. */
    public ZtnpGatewayStandIn(String token, String sk, String serverName) throws Exception {
        this.token = token;
        this.sk = sk;
        this.serverName = serverName;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/ztnp/server.p12"), "standin".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "standin".toCharArray());
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("ca", java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("/ztnp/ca.pem")));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        // the default provider: Conscrypt under Robolectric, where the JDK's own TLS server fails its EC setup
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "ztnp gateway stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "ztnp gateway link");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void serve(Socket raw) {
        try {
            if (raw.getInputStream().read() != 0x17) {
                raw.close();
                return;
            }
            firstByteSeen = true;
            SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(raw, "127.0.0.1", raw.getPort(), true);
            s.setUseClientMode(false);
            s.setNeedClientAuth(true);
            s.startHandshake();
            new Link(s).run();
        } catch (Exception e) {
            // a broken link ends like a closed one
        } finally {
            closedLinks++;
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    /** type byte, 8-byte big-endian length, JSON text: the frp message form. */
    static byte[] message(char type, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(9 + body.length).put((byte) type).putLong(body.length).put(body).array();
    }

    final class Link {
        final SSLSocket socket;
        final OutputStream out;
        final Map<Integer, Integer> step = new ConcurrentHashMap<>();
        final Map<Integer, Cipher> pingCipher = new ConcurrentHashMap<>();
        final ByteArrayOutputStream relayPending = new ByteArrayOutputStream();

        Link(SSLSocket socket) throws Exception {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int type, int flags, int stream, byte[] data) throws Exception {
            int len = data == null ? 0 : data.length;
            ByteBuffer f = ByteBuffer.allocate(12 + len).put((byte) 0).put((byte) type).putShort((short) flags).putInt(stream).putInt(len);
            if (data != null) {
                f.put(data);
            }
            out.write(f.array());
            out.flush();
        }

        void run() throws Exception {
            InputStream in = socket.getInputStream();
            byte[] header = new byte[12];
            while (true) {
                if (!readFully(in, header)) {
                    return;
                }
                ByteBuffer h = ByteBuffer.wrap(header);
                h.get();
                int type = h.get();
                int flags = h.getShort() & 0xFFFF;
                int stream = h.getInt();
                int length = h.getInt();
                if (type == 1 && (flags & 1) != 0) {
                    step.put(stream, 0);
                    send(1, 2, stream, null);
                } else if (type == 0) {
                    byte[] data = new byte[length];
                    if (!readFully(in, data)) {
                        return;
                    }
                    onData(stream, data);
                }
            }
        }

        boolean readFully(InputStream in, byte[] b) throws Exception {
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) {
                    return false;
                }
                n += r;
            }
            return true;
        }

        void onData(int stream, byte[] data) throws Exception {
            int st = step.getOrDefault(stream, 0);
            if (st == 0 && data[0] == 'o') {
                JSONObject login = new JSONObject(new String(data, 9, data.length - 9, StandardCharsets.UTF_8));
                logins.add(login);
                boolean ok = login.getString("privilege_Key").equals(md5(token + login.get("timestamp")));
                send(0, 0, stream, message('1', ok
                        ? "{\"version\":\"stand-in\",\"run_id\":\"run-" + stream + "\",\"server_udp_port\":\"0\",\"error\":\"\"}"
                        : "{\"run_id\":\"\",\"server_udp_port\":\"0\",\"error\":\"bad privilege key\"}"));
                step.put(stream, 10);
            } else if (st == 10 && data.length == 16) {
                Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
                byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                        .generateSecret(new PBEKeySpec(token.toCharArray(), "frp".getBytes(StandardCharsets.UTF_8), 64, 128)).getEncoded();
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data));
                pingCipher.put(stream, c);
                step.put(stream, 11);
            } else if (st == 11) {
                byte[] plain = pingCipher.get(stream).update(data);
                if (plain[0] == 0x68) {
                    JSONObject ping = new JSONObject(new String(plain, 9, plain.length - 9, StandardCharsets.UTF_8));
                    if (ping.getString("privilege_Key").equals(md5(token + ping.get("timestamp")))) {
                        pings.add(ping);
                    }
                }
            } else if (st == 0 && data[0] == 'v') {
                JSONObject hs = new JSONObject(new String(data, 9, data.length - 9, StandardCharsets.UTF_8));
                handshakes.add(hs);
                boolean ok = hs.getString("proxy_name").equals(serverName)
                        && hs.getString("sign_key").equals(md5(sk + hs.get("timestamp")));
                send(0, 0, stream, message('3', ok ? "{\"proxy_name\":\"" + serverName + "\",\"error\":\"\"}"
                        : "{\"error\":\"bad sign key\"}"));
                step.put(stream, ok ? 20 : 99);
            } else if (st == 20) {
                step.put(stream, 21); // run id
            } else if (st == 21) {
                String auth = new String(data, StandardCharsets.UTF_8);
                relayAuths.add(auth);
                boolean ok = auth.endsWith("relay");
                send(0, 0, stream, new byte[]{(byte) (ok ? '0' : '1')});
                step.put(stream, ok ? 30 : 99);
            } else if (st == 30) {
                relay(stream, data);
            }
        }

        /** Relay frames: 2-byte little-endian length (header included), type byte, body. */
        void relay(int stream, byte[] data) throws Exception {
            relayPending.write(data, 0, data.length);
            ByteBuffer b = ByteBuffer.wrap(relayPending.toByteArray());
            while (b.remaining() >= 3) {
                int len = (b.get(b.position()) & 0xFF) | (b.get(b.position() + 1) & 0xFF) << 8;
                if (len < 3 || b.remaining() < len) {
                    break;
                }
                int type = b.get(b.position() + 2);
                byte[] pkt = new byte[len - 3];
                b.position(b.position() + 3);
                b.get(pkt);
                if (type == 0) {
                    relayed.add(pkt);
                    byte[] answer = dnsAnswer(pkt);
                    if (answer != null) {
                        // a keep-alive frame and the answer frame in one mux data frame
                        ByteBuffer f = ByteBuffer.allocate(3 + 3 + answer.length);
                        f.put((byte) 3).put((byte) 0).put((byte) 1);
                        f.put((byte) (answer.length + 3)).put((byte) ((answer.length + 3) >> 8)).put((byte) 0).put(answer);
                        send(0, 0, stream, f.array());
                    }
                }
            }
            byte[] rest = new byte[b.remaining()];
            b.get(rest);
            relayPending.reset();
            relayPending.write(rest, 0, rest.length);
        }

        /** An IPv4/UDP DNS query for a known name gives the answer packet (one A record), else null. */
        byte[] dnsAnswer(byte[] q) throws Exception {
            if ((q[0] & 0xF0) != 0x40 || q[9] != 17 || (((q[22] & 0xFF) << 8) | (q[23] & 0xFF)) != 53) {
                return null;
            }
            StringBuilder name = new StringBuilder();
            int p = 28 + 12;
            while (q[p] != 0) {
                if (name.length() > 0) {
                    name.append('.');
                }
                name.append(new String(q, p + 1, q[p], StandardCharsets.US_ASCII));
                p += q[p] + 1;
            }
            String ip = dnsAnswers.get(name.toString());
            if (ip == null) {
                return null;
            }
            int questionEnd = p + 1 + 4;
            byte[] question = java.util.Arrays.copyOfRange(q, 28 + 12, questionEnd);
            ByteBuffer dns = ByteBuffer.allocate(12 + question.length + 16);
            dns.put(q, 28, 2).putShort((short) 0x8180).putShort((short) 1).putShort((short) 1).putShort((short) 0).putShort((short) 0);
            dns.put(question);
            dns.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4)
                    .put(InetAddress.getByName(ip).getAddress());
            int total = 28 + dns.capacity();
            ByteBuffer a = ByteBuffer.allocate(total);
            a.put((byte) 0x45).put((byte) 0).putShort((short) total).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0);
            a.put(q, 16, 4).put(q, 12, 4);
            a.put(q, 22, 2).put(q, 20, 2).putShort((short) (8 + dns.capacity())).putShort((short) 0);
            a.put(dns.array());
            return a.array();
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
    }
}
