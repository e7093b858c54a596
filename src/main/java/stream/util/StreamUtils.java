/*
 * Blocking stream helpers that never close their streams. copy moves data in BUFFER_SIZE chunks
 * until read returns -1, readBytes gathers a whole stream through copy, and readFully fills an
 * array through readFullyAt.
 */
package stream.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    /**
     * Public and mutable; copy reads it once per call to size its buffer.
     */
    public static int BUFFER_SIZE = 4096;

    public static void copy(InputStream input, OutputStream output) throws IOException {
        final int size = BUFFER_SIZE;
        final byte[] buf = new byte[size];
        int len = -1;
        while ((len = input.read(buf, 0, size)) >= 0) {
            output.write(buf, 0 , len);
        }
    }

    public static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    public static int readFully(InputStream input, byte[] data) throws IOException {
        return readFullyAt(input, data, 0, data.length);
    }

    /**
     * Returns the count read, which is short of len only at end of stream; for example, len 10
     * with 6 bytes left returns 6.
     */
    public static int readFullyAt(InputStream input, byte[] data, int offset, int len) throws IOException{
        int total = 0;
        while (total < len) {
            int read = input.read(data, offset + total, len - total) ;
            if(read <0) {
                break;
            }
            total += read;
        }
        return  total;
    }
}
