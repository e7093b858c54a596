/*
 * Hex conversion helpers plus a reader for encrypted text assets. readAssetDecrypted joins every
 * line of an asset and passes the text to TmEncrypt.decryptStr. The crypto classes use it to load
 * their salt and key, then hexToBytes turns that text into bytes.
 */
package app.crypto;

import com.pelsavio.tmmssuite.encrypt.TmEncrypt;

import app.zenderen.GlobalState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class CryptoUtil {
	public static void appendHex(StringBuffer sb, byte b) {
		// b >> 4 sign-extends negative bytes, and the mask keeps only the high nibble; e.g.
		// (byte)0xA5 is -91, -91 >> 4 = -6, -6 & 0xF = 10 gives 'A', then -91 & 0xF = 5 gives
		// "A5".
		sb.append("0123456789ABCDEF".charAt(b >> 4 & 0xF)).append("0123456789ABCDEF".charAt(b & 0xF));
	}

	public static String readAssetDecrypted(String assetName) {
		InputStream is = null;
		BufferedInputStream bin = null;
		DataInputStream dis = null;
		// Stays empty if opening or reading the asset throws, so callers get an empty string,
		// never null.
		String result = "";
		try {
			is = GlobalState.getContext().getAssets().open(assetName);

			bin = new BufferedInputStream(is);
			dis = new DataInputStream(bin);
			StringBuilder sb = new StringBuilder();
			// available() serves as the end-of-asset test; readLine strips line terminators, so
			// the lines are joined with no separator.
			while (dis.available() != 0) {
				sb.append(dis.readLine());
			}
			result = TmEncrypt.decryptStr(sb.toString());

		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(bin != null) {
				try {
					bin.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(dis != null) {
				try {
					dis.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static byte[] hexToBytes(String hex) {
		// An odd-length string drops its last character, e.g. "0aF" gives one byte, 0x0A; "FF"
		// parses to 255 and byteValue makes it -1. A pair that is not hex throws
		// NumberFormatException.
		int length = hex.length() / 2;
		byte[] bytes = new byte[length];
		int i = 0;
		while (i < length) {
			int pos = i * 2;
			bytes[i] = Integer.valueOf(hex.substring(pos, pos + 2), 16).byteValue();
			++i;
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		if(bytes == null) {
			return "";
		}

		String hex = null;
		StringBuffer buffer = new StringBuffer(bytes.length * 2);
		int i = 0;
		while(i < bytes.length) {
			CryptoUtil.appendHex(buffer, bytes[i]);
			++i;
		}

		hex = buffer.toString();
		return hex;
	}

}
