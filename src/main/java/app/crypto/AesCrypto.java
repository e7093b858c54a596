/*
 * Encrypts and decrypts strings with AES under a key built from a seed string, and passes
 * ciphertext around as uppercase hex. The boolean flag picks the key source. deriveKey runs PBKDF2
 * with HMAC-SHA1 over a salt that is read once from an asset, while legacyKey seeds a SHA1PRNG
 * generator. Each source caches keys per seed in its own static map and locks on that map. Most
 * failures are printed and give a null or empty result, but a padding failure during decryption is
 * rethrown to the caller.
 */
package app.crypto;

import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
	/**
	 * Hex text of the PBKDF2 salt; it is null until initSalt runs.
	 */
	public static String salt;
	public static Map<String, byte[]> keyCache = new HashMap<>();
	public static Map<String, byte[]> legacyKeyCache = new HashMap<>();

	public static String decrypt(String seed, String data, boolean usePBKDF2)
			throws BadPaddingException {
		byte[] rst = null;
		try {
			byte[] key = usePBKDF2 ? deriveKey(seed) : legacyKey(seed);
			rst = decryptBytes(key, CryptoUtil.hexToBytes(data));
		} catch (NoSuchAlgorithmException ne) {
			ne.printStackTrace();
		} catch (NoSuchPaddingException pe) {
			pe.printStackTrace();
		} catch (BadPaddingException bpe) {
			// Rethrown so the caller can tell a padding failure apart from other errors, which
			// come back as null.
			throw bpe;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Uses the platform default charset, the same one data.getBytes() uses in encrypt.
		return rst != null ? new String(rst) : null;
	}

	public static byte[] decryptBytes(byte[] key, byte[] data)
			throws BadPaddingException {
		byte[] result = null;
		try {
			SecretKeySpec sks = new SecretKeySpec(key, "AES");

			// The bare "AES" transformation uses the provider's default mode and padding, so
			// encryptBytes must use the same string for data to round-trip.
			Cipher cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.DECRYPT_MODE, sks);
			result = cipher.doFinal(data);
		} catch (NoSuchAlgorithmException ne) {
			ne.printStackTrace();
		} catch (NoSuchPaddingException pe) {
			pe.printStackTrace();
		} catch (BadPaddingException bpe) {
			throw bpe;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static String encrypt(String seed, String data, boolean usePBKDF2) {
		byte[] rst = null;
		try {
			byte[] key = usePBKDF2 ? deriveKey(seed) : legacyKey(seed);
			rst = encryptBytes(key, data.getBytes());
			if (rst == null || rst.length == 0) {
				Log.e("AesEncryption", "encrypt completed, null");
			}
		} catch (NoSuchAlgorithmException ne) {
			ne.printStackTrace();
		} catch (NoSuchPaddingException pe) {
			pe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// bytesToHex turns a null result into an empty string, so a failed encryption returns ""
		// and not null.
		return CryptoUtil.bytesToHex(rst);
	}

	public static byte[] encryptBytes(byte[] key, byte[] data) {
		byte[] result = null;
		try {
			SecretKeySpec sks = new SecretKeySpec(key, "AES");

			Cipher cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.ENCRYPT_MODE, sks);
			result = cipher.doFinal(data);
			if (result == null || result.length == 0) {
				Log.e("AesEncryption", "do encrypt result is null");
			}
		} catch (NoSuchAlgorithmException ne) {
			ne.printStackTrace();
		} catch (NoSuchPaddingException pe) {
			pe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Deprecated
	public static byte[] legacyKey(String seed) throws Exception {
		synchronized (legacyKeyCache) {
			// The cache check and the later put are separate locked sections, so two threads may
			// both generate a key for one seed; the later put wins.
			if (legacyKeyCache.containsKey(seed))
				return legacyKeyCache.get(seed);
		}

		byte[] key = null;

		byte[] rawData = seed.getBytes();
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");

		secureRandom.setSeed(rawData);
		kgen.init(128, secureRandom);
		SecretKey skey = kgen.generateKey();
		key = skey.getEncoded();

		synchronized (legacyKeyCache) {
			legacyKeyCache.put(seed, key);
			return legacyKeyCache.get(seed);
		}
	}

	public static byte[] deriveKey(String seed) throws Exception {
		synchronized (keyCache) {
			if (keyCache.containsKey(seed))
				return keyCache.get(seed);
		}

		initSalt();
		long start = System.currentTimeMillis();
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// 100 iterations with a 256-bit output give a 32-byte key, which sets AES to its 256-bit
		// key size.
		PBEKeySpec keySpec = new PBEKeySpec(seed.toCharArray(), CryptoUtil.hexToBytes(salt), 100, 256);
		byte[] derivedKey = factory.generateSecret(keySpec).getEncoded();
		byte[] key = new SecretKeySpec(derivedKey, "AES").getEncoded();

		synchronized (keyCache) {
			keyCache.put(seed, key);
			return keyCache.get(seed);
		}
	}

	public static void initSalt() {
		// Once salt holds any non-null value, including what a failed read returned, the asset is
		// not read again.
		if (salt != null) return;
		salt = CryptoUtil.readAssetDecrypted("PelsaVio/salt");
	}
}
