/*
 * Builds tokens as the lowercase hex MD5 of an app id joined with an epoch value.
 */
package app.context;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import crypto.CryptoUtils;

public final class TokenUtils {

    public static String md5Hex(String source) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes() encodes the text with the default charset before hashing.
            md5.update(source.getBytes());
            byte[] digest = md5.digest();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // %02x on a Byte prints its unsigned two-digit form, so -1 becomes "ff" and the
                // result is always 32 characters.
                String hex = String.format("%02x", digest[i]);
                buf.append(hex);
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("token", "md5 failed :", e);
            e.printStackTrace();
            Log.d("token", "md5 is empty");
            // An empty string signals that MD5 was unavailable.
            return "";
        }
    }

    public static String buildToken(String app_id, Long epoch) {
        String content = CryptoUtils.newBuilder(app_id).append(epoch.toString()).toString();
        return md5Hex(content);
    }

}
