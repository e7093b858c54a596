/*
 * Shared, mutable sizes. mediumBuffer is computed once at class load (32) and does not follow
 * later changes to smallBuffer.
 */
package buffers;

public class BufferSizes {
	public static int smallBuffer = 16;
	public static int mediumBuffer = smallBuffer * 2;
	public static int largeBuffer = 256;
}
