/*
 * Describes a slice of a ByteBuffer array, from offset for length slots, checked when built, and
 * totals the positions or remaining bytes over that slice. The array is kept as given rather than
 * copied, so it is shared with the caller.
 */
package app.buffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.text.StringBuilders;

public final class ByteBufferSet {
    public final ByteBuffer[] buffers;
    public final int length;
    public final int offset;

    public ByteBufferSet(ByteBuffer[] buffers, int offset, int length) {
        // Calling getClass forces a NullPointerException for a null array, and the loop below does
        // the same for each buffer inside the slice.
        buffers.getClass();
        if (buffers.length < offset) {
            throw new IndexOutOfBoundsException();
        }
        if (buffers.length < offset + length) {
            throw new IndexOutOfBoundsException();
        }
        for (int offset2 = offset; offset2 < offset + length; offset2 = offset2 + 1) {
            buffers[offset2].getClass();
        }
        this.buffers = buffers;
        this.offset = offset;
        this.length = length;
    }

    public ByteBufferSet(ByteBuffer[] srcs) {
        this(srcs, 0, srcs.length);
    }

    public ByteBufferSet(ByteBuffer src) {
        this(new ByteBuffer[]{src});
    }

    public final long totalPosition() {
        long position = 0;
        for (int i = this.offset; i < this.offset + this.length; i++) {
            // Summing into a long keeps totals above Integer.MAX_VALUE exact; buffers at positions
            // 3 and 5 give 8.
            position += (long) this.buffers[i].position();
        }
        return position;
    }

    public final long totalRemaining() {
        long remaining = 0;
        for (int i = this.offset; i < this.offset + this.length; i++) {
            remaining += (long) this.buffers[i].remaining();
        }
        return remaining;
    }

    @Override
    public final String toString() {
        return StringBuilders.builderFor("ByteBufferSet[").append(Arrays.toString(this.buffers)).append(":").append(this.offset).append(":").append(this.length).append("]").toString();
    }
}
