package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** The tunnel's AES helpers: hex AES-CBC for stored secrets and the session stream cipher. */
public class CryptoUtilsTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void hexAesRoundTrip() {
        byte[] plain = "secret-of-32-bytes-for-the-test!".getBytes(StandardCharsets.US_ASCII);
        String hex = CryptoUtils.encryptToHex(plain, KEY, IV);
        assertEquals(plain.length * 2, hex.length());
        assertNotEquals(new String(plain, StandardCharsets.US_ASCII), hex);
        assertArrayEquals(plain, CryptoUtils.decryptHex(hex, KEY, IV));
        // Hex is read case-insensitively.
        assertArrayEquals(plain, CryptoUtils.decryptHex(hex.toUpperCase(), KEY, IV));
    }

    @Test
    public void sessionCipherSendsIvFirstThenAStreamThePeerCanDecrypt() throws Exception {
        CryptoUtils.SessionCipher session = new CryptoUtils.SessionCipher("token-1");
        byte[] iv = session.process(new byte[0]);
        assertEquals(16, iv.length);
        // Whole blocks: the JDK provider holds back a partial CFB block until it is complete.
        byte[] plain = "hello tunnel, hello server, bye!".getBytes(StandardCharsets.UTF_8);
        byte[] enc = session.process(plain);
        assertEquals(plain.length, enc.length);

        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("token-1".toCharArray(), "frp".getBytes(StandardCharsets.UTF_8), 64, 128))
                .getEncoded();
        Cipher peer = Cipher.getInstance("AES/CFB/NoPadding");
        peer.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(plain, peer.update(enc));
    }
}
