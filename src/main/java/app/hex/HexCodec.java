package app.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream-based hex codec. Encoding writes two output bytes per input byte, and each method returns
 * its byte count.
 */
public interface HexCodec
{
    /**
     * 编码
     *
     * @param data   字节数组
     * @param off    偏移
     * @param length 长度
     * @param out    编码结果输出流
     * @return 编码后的字节数
     * @throws IOException If the output stream encounters a problem.
     */
    int encode( byte[] data, int off, int length, OutputStream out ) throws IOException;

    /**
     * 解码
     *
     * @param data 解码字符串
     * @param out  编码结果输出流
     * @return 解码后的字节数
     * @throws IOException If the output stream encounters a problem.
     */
    int decode( String data, OutputStream out ) throws IOException;
}
