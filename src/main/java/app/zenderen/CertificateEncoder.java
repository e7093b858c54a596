package app.zenderen;

import android.util.Base64;

/**
 * Base64 text of certificates and other stored binary values.
 */
public final class CertificateEncoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
