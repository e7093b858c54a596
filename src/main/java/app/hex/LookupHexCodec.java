/*
 * Converts bytes to lowercase hex digits and back, using two lookup tables. The constructor must
 * build the decode table before decode is used. Encoding writes two ASCII digit bytes per input
 * byte. Decoding accepts either case, ignores spaces, tabs and line breaks between digits, and
 * rejects any other character.
 */
package app.hex;

import java.io.IOException;
import java.io.OutputStream;

public class LookupHexCodec implements HexCodec
{
    public final byte[] encodeTable = new byte[]{ (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4',
            (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'a', (byte)'b', (byte)'c', (byte)'d',
            (byte)'e', (byte)'f' };

    /**
     * Maps a character code below 128 to its digit value. Characters that are not hex digits hold
     * 0xff, which is -1 as a byte.
     */
    public final byte[] decodeTable = new byte[128];

    public LookupHexCodec()
    {
        initTables();
    }

    /**
     * 判断空格
     *
     * @param c 字符
     * @return true: 空格
     */
    public static boolean isWhitespace( char c )
    {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }

    @Override
    public int encode( byte[] data, int off, int length, OutputStream out ) throws IOException
    {
        for ( int i = off; i < off + length; i++ )
        {
            // The mask makes the byte unsigned, so the shift below gives 0..15 and not a negative
            // index.
            int v = data[ i ] & 0xff;

            // Writes the high nibble first. For example, 0xA7 is 167, 167 >>> 4 is 10, which is
            // 'a', and 167 & 0xf is 7, so the output is "a7".
            out.write( encodeTable[ ( v >>> 4 ) ] );
            out.write( encodeTable[ ( v & 0xf ) ] );
        }
        return length * 2;
    }

    @Override
    public int decode( String data, OutputStream out ) throws IOException
    {
        byte b1, b2;
        int length = 0;

        int end = data.length();

        // Trims trailing whitespace first, so the pair loop doesn't start a new pair on whitespace
        // that only pads the end.
        while ( end > 0 )
        {
            if ( !isWhitespace( data.charAt( end - 1 ) ) )
            {
                break;
            }
            end--;
        }
        int i = 0;
        while ( i < end )
        {
            // Whitespace is skipped before each digit, so "1f 0A" decodes to the two bytes 0x1f
            // and 0x0a.
            while ( i < end && isWhitespace( data.charAt( i ) ) )
            {
                i++;
            }
            b1 = decodeTable[ data.charAt( i++ ) ];
            while ( i < end && isWhitespace( data.charAt( i ) ) )
            {
                i++;
            }
            b2 = decodeTable[ data.charAt( i++ ) ];
            // An invalid character maps to -1, and OR-ing it with the other digit stays negative,
            // so one check covers both digits.
            if ( ( b1 | b2 ) < 0 )
            {
                throw new IOException( "invalid characters encountered in Hex string" );
            }
            out.write( ( b1 << 4 ) | b2 );
            length++;
        }
        return length;
    }

    /**
     * 初始化
     */
    public void initTables()
    {
        // Every slot starts at -1, so only the digits set below decode.
        for ( int i = 0; i < decodeTable.length; i++ )
        {
            decodeTable[ i ] = (byte)0xff;
        }
        for ( int i = 0; i < encodeTable.length; i++ )
        {
            decodeTable[ encodeTable[ i ] ] = (byte)i;
        }
        // Uppercase letters reuse the lowercase values, so "AB" and "ab" both decode to 0xab.
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }
}
