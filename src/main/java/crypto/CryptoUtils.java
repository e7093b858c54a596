/*
 * Wraps AES in two forms: a hex round trip over aesCrypt, and a password-keyed stream cipher per
 * session. encryptToHex writes aesCrypt output as lowercase hex, while decryptHex uppercases the
 * hex, parses it through hexValue and then decrypts. aesCrypt reports any failure as null.
 * SessionCipher is stateful: its first process call yields the IV, and later calls continue one
 * CFB stream.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

  public static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  public static StringBuilder newBuilder(String s) {
    return new StringBuilder(s);
  }

  /**
   * Digits map to ch - 48 ('0' is 48) and letters to ch - 65 + 10, so 'C' gives 12. Lowercase or
   * any other char throws IllegalArgumentException.
   */
  public static int hexValue(char ch) {
    if (ch >= '0') {
      if (ch <= '9') {
        return ch - 48;
      }
    }
    if (ch < 'A' || ch > 'F')
      throw new IllegalArgumentException();
    int j = ch - 65;
    int i = 10;
    return j + i;
  }

  public static String encryptToHex(byte[] data, byte[] key, byte[] iv) {
    byte[] enc = aesCrypt(data, key, iv, true);

    String str = "";
    if(enc != null){
      char[] digits = HEX_DIGITS;

      int len = enc.length;
      if (len > 0){
        char[] hexChars = new char[len << 1];
        int i = 0;
        int i1;
        for(int j = 0; j < len; j = i1){
          byte b = enc[j];
          int k = i;
          i1 = j + 1;
          // Masking after the shift drops sign extension. For byte -1, -1 >> 4 is -1 and & 0xF
          // gives 15, so the pair is "ff". Byte 0x3C gives "3c".
          char high = digits[(b >> 4 & 0xF)];
          i = k + 1;
          hexChars[k] = high;
          k = digits[(b & 0xF)];
          hexChars[i] = (char)k;
          i++;
        }
        str = new String(hexChars);
      }
    }
    return str;
  }

  public static byte[] decryptHex(String hex, byte[] key, byte[] iv) {
    byte[] result;

    // Odd-length input is left-padded with a zero, so "abc" becomes "0abc" and parses to {0x0A,
    // 0xBC}.
    int i = hex.length();
    if (i % 2 != 0) {
      hex = "0" + hex;
      i++;
    }
    char[] chars = hex.toUpperCase().toCharArray();
    byte[] bytes = new byte[i >> 1];
    int j = 0;
    while (true) {
      if (j >= i) {
        result = aesCrypt(bytes, key, iv, false);
        return result;
      }
      bytes[(j >> 1)] = (byte)(hexValue(chars[j]) << 4 | hexValue(chars[(j + 1)]));
      j += 2;
    }
  }

  /**
   * Empty data or an empty key returns null without building a cipher. CBC without padding needs
   * data in whole 16-byte blocks and a valid AES key length. Any exception is printed and null is
   * returned.
   */
  public static byte[] aesCrypt(byte[] data, byte[] key, byte[] iv, boolean encrypt) {
    if (data.length != 0 && key.length != 0) {
      try{
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
        // An empty IV means the cipher is initialised from the key alone
        if (iv.length == 0) {
          cipher.init((encrypt) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec);
        } else {
          IvParameterSpec ivSpec = new IvParameterSpec(iv);
          cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec, ivSpec);
        }
        byte[] out = cipher.doFinal(data);
        return out;
      } catch (Throwable t){
        t.printStackTrace();
      }
    }
    return null;
  }

  public static final class SessionCipher {
    public String password;
    public Cipher cipher;
    public SecretKeySpec key = null;
    public byte[] iv;
    public Boolean ivSent;

    public SessionCipher(String password) {
      this.password = password;
      // Each instance gets a fresh random IV, so sessions that share a password still start
      // different streams.
      this.ivSent = false;
      this.iv = new byte[16];
      (new SecureRandom()).nextBytes(this.iv);
      try {
        char[] passPhrase = this.password.toCharArray();
        // The salt and the 64 iterations are fixed, so one password always derives the same
        // 128-bit key, and the decrypting side must use the same values.
        byte[] salt = "frp".getBytes(StandardCharsets.UTF_8);
        PBEKeySpec keySpec = new PBEKeySpec(passPhrase, salt, 64, 128);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] passwordInBytes = factory.generateSecret(keySpec).getEncoded();
        this.cipher = Cipher.getInstance("AES/CFB/NoPadding");
        this.key = new SecretKeySpec(passwordInBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
        // Mode 1 is Cipher.ENCRYPT_MODE, so this cipher only encrypts.
        this.cipher.init(1, this.key, ivSpec);
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      } catch (InvalidKeySpecException e) {
        e.printStackTrace();
      } catch (NoSuchPaddingException e) {
        e.printStackTrace();
      } catch (InvalidKeyException e) {
        e.printStackTrace();
      } catch (InvalidAlgorithmParameterException e) {
        e.printStackTrace();
      }
    }

    // The first call hands out the IV; later calls return encrypted data
    public final byte[] process(byte[] data) {
      // Data passed on this first call is neither encrypted nor returned.
      if (!this.ivSent) {
        this.ivSent = Boolean.valueOf(true);
        return this.iv;
      }
      // CFB keeps its position across update calls, so the chunks must be decrypted in the order
      // they were produced.
      return this.cipher.update(data);
    }
  }
}
