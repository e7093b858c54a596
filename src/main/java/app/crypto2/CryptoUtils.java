/*
 * Pads strings or their UTF-8 bytes to a block multiple and encrypts them with DES in ECB mode or
 * AES in CBC mode, using keys loaded once when the class initializes, then returns URL-safe Base64
 * text. The encrypt helpers report any failure by printing the stack trace and returning null, so
 * callers must check for null.
 */
package app.crypto2;

import android.util.Base64;

import com.pelsavio.tmmssuite.database.EncryptKeyRepository;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public static final byte[] desKey = EncryptKeyRepository.getWtpTmufDesKey();
    public static final byte[] aesKey = EncryptKeyRepository.getWtpTmufAesKey();

    /**
     * Returns how many units bring dataLen up to the next multiple: 13 with block size 8 leaves
     * remainder 5 and needs 3, while 16 needs 0; a block size of zero throws ArithmeticException.
     */
    public static int paddingNeeded(int dataLen, int blockSize) {
        int remainder = dataLen % blockSize;
        return remainder > 0 ? blockSize - remainder : 0;
    }

    public static String padWithSpaces(String data, int blockSize) {
        StringBuilder sb = new StringBuilder(data);
        // Counts UTF-16 chars, not encoded bytes, so multibyte text may not fill whole blocks once
        // it is encoded.
        int padding = paddingNeeded(sb.length(), blockSize);
        for (int i = 0; i < padding; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    public static byte[] zeroPadUtf8(String text, int blockSize) {
        byte[] raw = text.getBytes(StandardCharsets.UTF_8);
        int padLen = raw.length + paddingNeeded(raw.length, blockSize);
        byte[] padded = new byte[padLen];
        System.arraycopy(raw, 0, padded, 0, raw.length);
        for (int i = raw.length; i < padded.length; i++) {
            padded[i] = 0;
        }
        return padded;
    }

    public static byte[] desEcbEncrypt(byte[] data, byte[] keyBytes) {
        try {
            // With NoPadding the cipher rejects input that is not a whole number of blocks, so
            // callers must pad first.
            Cipher cipher = Cipher.getInstance("DES/ECB/NOPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] aesCbcEncrypt(byte[] data, byte[] keyBytes, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encryptDesBase64(String plainText) {
        String result = null;
        try {
            byte[] raw = plainText.getBytes(StandardCharsets.UTF_8);
            // Pads to a multiple of the DES key length with space bytes, while encryptAesBase64
            // pads with zeros.
            byte[] padded = Arrays.copyOf(raw, raw.length + paddingNeeded(raw.length, desKey.length));
            Arrays.fill(padded, raw.length, padded.length, (byte) ' ');
            byte[] encrypted = desEcbEncrypt(padded, desKey);
            if (encrypted != null) {
                // Flag 8 is Base64.URL_SAFE; without NO_WRAP the encoder inserts line breaks,
                // which the next line removes.
                result = Base64.encodeToString(encrypted, 8);
                result = result.replace("\n", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String encryptAesBase64(String plainText, byte[] iv) {
        String result = null;
        try {
            byte[] padded = zeroPadUtf8(plainText, aesKey.length);
            byte[] encrypted = aesCbcEncrypt(padded, aesKey, iv);
            if (encrypted != null) {
                result = Base64.encodeToString(encrypted, 8);
                result = result.replace("\n", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
