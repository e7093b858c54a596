package app.zenderen;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/** Certificate and public-key fingerprints in telemetry are hex digests. */
public class DigestUtilsTest {
    @Test
    public void sha1OfAbcMatchesTheFipsVector() {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D",
                DigestUtils.digest("abc".getBytes(StandardCharsets.US_ASCII), "SHA-1"));
    }
}
