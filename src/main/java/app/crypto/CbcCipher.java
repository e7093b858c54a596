/*
 * Decrypts hex-encoded AES-CBC data with PKCS5 padding, using one key that initKey loads lazily
 * from an asset and keeps in a static field. decryptString makes sure the key is loaded and passes
 * it to decryptBytes together with the fixed iv array.
 */
package app.crypto;

import com.pelsavio.tmmssuite.database.EncryptKeyRepository;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CbcCipher {
	public static byte[] iv = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10 };
	public static byte[] defaultIv = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	public static byte[] key = null;
	/**
	 * Resolved once, when the class is initialised.
	 */
	public static String keyName = EncryptKeyRepository.getTmmsAesEncryptionKey();

	public static String decryptString(String key, String hex) {
		byte[] rst = null;
		try {
			initKey();
			rst = CbcCipher.decryptBytes(CbcCipher.key, CryptoUtil.hexToBytes(hex));
			// If decryptBytes failed and returned null, new String throws here, and the catch
			// turns that into a null return.
			return new String(rst);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] decryptBytes(byte[] key, byte[] data) throws Exception {
		byte[] result = null;
		try {
			SecretKeySpec sks = new SecretKeySpec(key, "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Decryption succeeds only if the data was encrypted with this same 16-byte iv and the
			// same key.
			cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(iv));
			result = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * synchronized, so concurrent first callers read the asset once; later calls return at once.
	 */
	public static synchronized void initKey() {
		if (key != null) return;
		String k = CryptoUtil.readAssetDecrypted("PelsaVio/marskey");
		key = CryptoUtil.hexToBytes(k);
	}
}
