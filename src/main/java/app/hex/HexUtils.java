/*
 * Byte-array helpers built on one shared LookupHexCodec. Each call collects the codec's output in
 * a fresh ByteArrayOutputStream and returns its bytes. Any exception from the codec is rethrown as
 * an unchecked spongycastle DecoderException or EncoderException, so callers don't handle
 * IOException.
 */
package app.hex;

import java.io.ByteArrayOutputStream;

import org.spongycastle.util.encoders.DecoderException;
import org.spongycastle.util.encoders.EncoderException;

public class HexUtils
{
    /**
     * Shared by every call, so its decode table is built once when this class loads.
     */
    public static final HexCodec CODEC = new LookupHexCodec();

    public static byte[] decode( String data )
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try
        {
            CODEC.decode( data, bOut );
        }
        catch ( Exception e )
        {
            // Also catches runtime errors such as an index error, not only the IOException the
            // codec throws for characters outside the hex alphabet.
            throw new DecoderException( "exception decoding Hex string: " + e.getMessage(), e );
        }
        return bOut.toByteArray();
    }

    public static byte[] encode( byte[] data )
    {
        // Encodes the whole array. For example, {0x1F, (byte)0xA0} yields the ASCII bytes of
        // "1fa0".
        return encodeRange( data, 0, data.length );
    }

    public static byte[] encodeRange( byte[] data, int off, int length )
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try
        {
            CODEC.encode( data, off, length, bOut );
        }
        catch ( Exception e )
        {
            throw new EncoderException( "exception encoding Hex string: " + e.getMessage(), e );
        }
        return bOut.toByteArray();
    }
}
