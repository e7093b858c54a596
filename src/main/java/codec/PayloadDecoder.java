package codec;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Turns the Payload of a LicenseMerge / MoveDomain / ReEnroll command into the new profile's text:
 * a gzip stream is unpacked, Base64 text is decoded, a plain profile passes through.
 */
public class PayloadDecoder {
    public static byte[] decode(byte[] payload) throws IOException {
        if (payload.length > 2 && (payload[0] & 0xff) == 0x1f && (payload[1] & 0xff) == 0x8b) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(payload))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                return decode(out.toByteArray());
            }
        }
        String text = new String(payload).trim();
        if (text.startsWith("<"))
            return payload;
        try {
            return decode(Base64.decode(text, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return payload;
        }
    }
}
