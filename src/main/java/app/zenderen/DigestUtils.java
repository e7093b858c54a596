package app.zenderen;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.crypto.CryptoUtil;

/**
 * Message digests (MD5, SHA-1, ...) as raw bytes or upper-case hex; null for an unknown algorithm.
 */
public final class DigestUtils {
    public static byte[] digestBytes(byte[] data, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String digest(byte[] data, String algorithm) {
        byte[] hash = digestBytes(data, algorithm);
        return hash == null ? null : CryptoUtil.bytesToHex(hash);
    }
}
