/*
 * Parses a raw IPv4 packet from a ByteBuffer into header objects, and rebuilds TCP or UDP packets
 * with fresh lengths and checksums. The constructor keeps a duplicate positioned at the packet
 * start, then reads the IP header and the TCP or UDP header sequentially from the caller's buffer.
 * UDP traffic on port 53 is further parsed into a DNS message with its questions and its A or
 * CNAME answers. Because duplicates share content, an address rewritten through
 * DnsRecord.writeIpAddress lands in the bytes that writeUdpPacket later copies as payload. The
 * write methods serialize the stored header fields into a caller-supplied buffer from position 0,
 * patch checksums (and, for UDP, lengths) at fixed offsets that assume a 20-byte IP header, append
 * the original payload and flip the buffer for reading.
 */
package com.pelsavio.ztnpClient;

import crypto.CryptoUtils;
import app.context.IpConvert;
import app.context.ProtocolCodes;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;

public final class Ip4Packet {
    /**
     * Log tag passed to XLog by every log call in this file, including ARecord through getTag().
     */
    public static final String TAG = CryptoUtils.newBuilder("ZTSA_").append(Ip4Packet.class.getSimpleName()).toString();
    /**
     * Duplicate of the constructor's input, left at the packet start. The write methods read
     * payload and TCP bytes from its backing array at offsets counted from this position, so the
     * buffer must be array-backed.
     */
    public ByteBuffer buffer;
    public Ip4Header ip4Header;
    public TcpHeader tcpHeader;
    /**
     * The constructor sets at most one of hasTcp and hasUdp, and neither for other protocols.
     * writeIpHeader uses them to pick which transport header to serialize.
     */
    public boolean hasTcp;
    public UdpHeader udpHeader;
    public boolean hasUdp;

    /**
     * The input must be positioned at the first IP byte and must have at least 20 bytes remaining,
     * or Ip4Header throws a RuntimeException. Afterwards the input sits just past the transport
     * header, or past the DNS message for port-53 UDP.
     */
    public Ip4Packet(ByteBuffer buffer) throws UnknownHostException {
        // Duplicating before parsing gives an independent position at the packet start while
        // sharing the bytes, so later writes through the original input are visible here.
        this.buffer = buffer.duplicate();
        this.ip4Header = new Ip4Header(buffer);

        // protocol index: 1 = TCP, 2 = UDP
        if (ip4Header.protocol == 1) {
            this.tcpHeader = new TcpHeader(buffer);
            hasTcp = true;
        } else if (ip4Header.protocol == 2) {
            this.udpHeader = new UdpHeader(buffer);
            hasUdp = true;
        }
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * 填入标头
     * @param buffer ByteBuffer
     */
    public final void writeIpHeader(ByteBuffer buffer) {
        Ip4Header mIp4Header = this.ip4Header;
        // Writes exactly 20 IP header bytes with no IP options. The 4-byte identification field
        // also carries the flags and fragment offset, and the stored protocol index is mapped back
        // to its wire number.
        buffer.put((byte) (mIp4Header.version << 4 | mIp4Header.ihl));
        buffer.put((byte) mIp4Header.typeOfService);
        buffer.putShort((short) mIp4Header.totalLength);
        buffer.putInt(mIp4Header.identification);
        buffer.put((byte) mIp4Header.ttl);
        buffer.put((byte) ProtocolCodes.fromProtocolIndex(mIp4Header.protocol));
        // The stored checksum is written as is; writeUdpPacket and writeTcpPacket recompute it
        // afterwards through computeIpChecksum.
        buffer.putShort((short) mIp4Header.headerChecksum);
        buffer.put(mIp4Header.sourceAddress.getAddress());
        buffer.put(mIp4Header.destinationAddress.getAddress());
        // UDP is checked first. Its header is 8 bytes, so behind the 20-byte IP header it ends at
        // offset 28.
        if (hasUdp) {
            UdpHeader mUdpHeader = this.udpHeader;
            buffer.putShort((short) mUdpHeader.sourcePort);
            buffer.putShort((short) mUdpHeader.destinationPort);
            buffer.putShort((short) mUdpHeader.length);
            buffer.putShort((short) mUdpHeader.checksum);
        } else if (hasTcp) {
            TcpHeader mTcpHeader = this.tcpHeader;
            buffer.putShort((short) mTcpHeader.sourcePort);
            buffer.putShort((short) mTcpHeader.destinationPort);
            buffer.putInt((int) mTcpHeader.sequenceNumber);
            buffer.putInt((int) mTcpHeader.acknowledgementNumber);
            buffer.put(mTcpHeader.dataOffset);
            buffer.put(mTcpHeader.flags);
            buffer.putShort((short) mTcpHeader.window);
            buffer.putShort((short) mTcpHeader.checksum);
            buffer.putShort((short) mTcpHeader.urgentPointer);

            // headerLength comes from dataOffset, so a 32-byte header writes 12 option bytes.
            // options is only allocated when this difference is positive, so the null case is
            // never read.
            int mOptionsLength = mTcpHeader.headerLength - 20;
            if (mOptionsLength > 0) {
                buffer.put(mTcpHeader.options, 0, mOptionsLength);
            }
        }
    }

    /**
     * 寫入udp並重新計算
     * @param buffer ByteBuffer
     * @param payloadSize PayloadSize
     */
    public final void writeUdpPacket(ByteBuffer buffer, int payloadSize) {
        ((Buffer) buffer).position(0);
        // Output always starts at offset 0, so the absolute offsets below index the header fields
        // directly. Position changes are cast to Buffer so they resolve to Buffer's method, which
        // exists on every runtime, unlike ByteBuffer's covariant override.
        writeIpHeader(buffer);

        // The UDP length counts the 8-byte header plus the payload and goes at offset 24 (20 + 4).
        // For example, payloadSize 100 gives 108 here and an IP total length of 128 below.
        int totalLength = payloadSize + 8;
        buffer.putShort(24, (short) totalLength);
        udpHeader.length = totalLength;

        // A zero UDP checksum means no checksum is carried over IPv4, so the datagram is not
        // summed.
        buffer.putShort(26, (short) 0);
        udpHeader.checksum = 0;

        totalLength += 20;
        buffer.putShort(2, (short) totalLength);
        ip4Header.totalLength = totalLength;

        // Must run after the total length at offset 2 is patched, because that field lies inside
        // the summed header.
        computeIpChecksum(buffer);

        // Copies the payload from the original packet's backing array, skipping 28 header bytes,
        // so any DNS address rewritten through writeIpAddress is included. The following flip sets
        // the limit at the end of the payload and rewinds to 0 for reading.
        buffer.put(this.buffer.array(), this.buffer.position() + 20 + 8, payloadSize);
        ((Buffer) buffer).flip();
    }

    /**
     * 計算標頭 Checksum
     * @param buffer ByteBuffer
     */
    public final void computeIpChecksum(final ByteBuffer buffer) {
        // Works on a duplicate so the caller's position is untouched. The checksum field at offset
        // 10 is zeroed first because it lies inside the summed range.
        ByteBuffer mBuffer = buffer.duplicate();
        ((Buffer) mBuffer).position(0);
        mBuffer.putShort(10, (short) 0);

        // Next step is to calculate the actual checksum
        int mChecksumTemp = 0;
        // headerLength is ihl × 4, so a standard header sums ten 16-bit words starting at offset
        // 0.
        int mHeaderLength = ip4Header.headerLength;

        while (mHeaderLength > 0) {
            mChecksumTemp += Unsigned.toUnsignedInt(mBuffer.getShort());
            mHeaderLength -= 2;
        }

        // Folds carries back into the low 16 bits, as one's-complement addition requires. For
        // example, 0x2A5F3 becomes 0xA5F3 + 0x2 = 0xA5F5; its complement's low 16 bits, 0x5A0A,
        // are what the short cast writes.
        while (mChecksumTemp >> 16 > 0) {
            mChecksumTemp = (mChecksumTemp & 0xFFFF) + (mChecksumTemp >> 16);
        }

        mChecksumTemp = ~mChecksumTemp;

        ip4Header.headerChecksum = mChecksumTemp;
        buffer.putShort(10, (short) mChecksumTemp);
    }

    public final boolean isTcp() {
        return this.hasTcp;
    }

    public final void writeTcpPacket(ByteBuffer buffer) {
        // Length of the parsed TCP header. It locates where the payload starts in the original
        // packet.
        int mInternetHeaderLength = tcpHeader.headerLength;
        ((Buffer) buffer).position(0);
        writeIpHeader(buffer);

        // TCP segment length (header plus data), taken from the parsed total length with a 20-byte
        // IP header assumed. It serves both as the pseudo-header length field and as the number of
        // bytes summed.
        int mTcpDataSize = ip4Header.totalLength - 20;
        int mTcpCheckSum = 0;

        // Create "fake" TCP header for compute TCP checksum
        ByteBuffer mSourceAddress = ByteBuffer.wrap(ip4Header.sourceAddress.getAddress());
        // Each 4-byte address contributes two 16-bit words to the pseudo-header sum.
        mTcpCheckSum += Unsigned.toUnsignedInt(mSourceAddress.getShort());
        mTcpCheckSum += Unsigned.toUnsignedInt(mSourceAddress.getShort());
        ByteBuffer mDestinationAddress = ByteBuffer.wrap(ip4Header.destinationAddress.getAddress());
        mTcpCheckSum += Unsigned.toUnsignedInt(mDestinationAddress.getShort());
        mTcpCheckSum += Unsigned.toUnsignedInt(mDestinationAddress.getShort());
        // Protocol number 6 and the segment length complete the pseudo-header; a 40-byte segment,
        // for example, adds 6 + 40.
        mTcpCheckSum += IPPROTO_TCP;
        mTcpCheckSum += mTcpDataSize;

        // Compute checksum
        ByteBuffer mBuffer = this.buffer.duplicate();

        // The duplicate shares content with the original packet, so zeroing the checksum 36 bytes
        // past the packet start also clears it in the original bytes. The field must be zero while
        // the segment is summed.
        mBuffer.putShort(this.buffer.position() + 20 + 16, (short) 0);
        ((Buffer) mBuffer).position(this.buffer.position() + 20);

        // Sums the segment as 16-bit words. An odd trailing byte is added as the high byte of a
        // zero-padded word, so a final 0xAB adds 0xAB00.
        while (mTcpDataSize > 1) {
            mTcpCheckSum += Unsigned.toUnsignedInt(mBuffer.getShort());
            mTcpDataSize -= 2;
        }
        if (mTcpDataSize > 0) {
            mTcpCheckSum += Unsigned.toUnsignedShort(mBuffer.get()) << 8;
        }

        // Uses the same carry folding as computeIpChecksum, then writes the complement at offset
        // 36 (20 + 16) of the output.
        while (mTcpCheckSum >> 16 > 0) {
            mTcpCheckSum = (mTcpCheckSum & 0xFFFF) + (mTcpCheckSum >> 16);
        }

        mTcpCheckSum = ~mTcpCheckSum;
        buffer.putShort(36, (short) mTcpCheckSum);

        // The IP checksum is recomputed over the freshly written header. The TCP checksum above
        // was summed over the original segment bytes, not over the header fields written into the
        // output.
        computeIpChecksum(buffer);
        // Copies the TCP payload that follows the header. For example, a total length of 60 with a
        // 20-byte TCP header copies 20 bytes starting 40 past the packet start, and the flip then
        // readies the output for reading.
        buffer.put(this.buffer.array(),
                this.buffer.position() + 20 + mInternetHeaderLength,
                ip4Header.totalLength - 20 - mInternetHeaderLength);

        ((Buffer) buffer).flip();
    }

    public final boolean isUdp() {
        return hasUdp;
    }

    @Override
    public final String toString() {
        String s;
        StringBuilder builder = new StringBuilder("Packet{");
        builder.append("ip4Header=").append(ip4Header);
        if (this.hasTcp) {
            s = ", tcpHeader=";
            builder.append(s).append(tcpHeader);
        } else {
            if (this.hasUdp) {
                s = ", udpHeader=";
                builder.append(s).append(udpHeader);
            }
        }
        // this.buffer still sits at the packet start, so the printed payloadSize counts every byte
        // up to the limit, headers included.
        builder.append(", payloadSize=").append(this.buffer.limit() - this.buffer.position());
        return builder.append('}').toString();
    }

    private static final int IPPROTO_TCP = 0x06;   // tcp protocol number

    /**
     * Widens signed Java values by masking so no sign extension occurs: byte 0xC0 (-64) becomes
     * 192, and short 0xFFFF becomes 65535.
     */
    public static final class Unsigned {
        public static short toUnsignedShort(byte subject) {
            return (short) (subject & 0xFF);
        }

        public static int toUnsignedInt(short subject) {
            int uint = subject & 0xFFFF;
            return uint;
        }

        public static long toUnsignedLong(int subject) {
            long ulong = subject & 0xFFFFFFFFL;
            return ulong;
        }
    }

    /**
     * Fields hold unsigned values in wider types. identification carries the whole 32-bit
     * identification, flags and fragment-offset word, protocol is the ProtocolCodes index, and
     * protocolNumber is the wire value.
     */
    public static final class Ip4Header {
        public byte version;
        public byte ihl;
        public short protocolNumber;
        public int totalLength;
        public int identification;
        public short ttl;
        public int headerChecksum;
        public int headerLength;
        public int protocol;
        public short typeOfService;

        public InetAddress sourceAddress;
        public InetAddress destinationAddress;

        @Override
        public final String toString() {
            String s1 = "IP4Header{version=" + this.version + ", IHL=" + this.ihl + ", typeOfService=" + this.typeOfService + ", totalLength=" + this.totalLength + ", identificationAndFlagsAndFragmentOffset=" + this.identification + ", TTL=" + this.ttl + ", protocol=" + this.protocolNumber + ":" + ProtocolCodes.protocolName(protocol) + ", headerChecksum=" + this.headerChecksum + ", sourceAddress=" + sourceAddress.getHostAddress() + ", destinationAddress=" + destinationAddress.getHostAddress() + "}";
            return s1;
        }

        /**
         * Reads exactly 20 bytes, leaving the buffer at offset 20 from the packet start, where the
         * TCP and UDP constructors continue.
         */
        public Ip4Header(ByteBuffer buffer) throws UnknownHostException {
            if (buffer.remaining() < 20) throw new RuntimeException("not ipv4 package");

            byte mVersionAndIHL = buffer.get();
            // With the usual first byte 0x45, version is 4, ihl is 5 and headerLength is 20.
            this.version = (byte) (mVersionAndIHL >> 4);
            this.ihl = (byte) (mVersionAndIHL & 0x0F);
            this.headerLength = this.ihl << 2;

            this.typeOfService = Unsigned.toUnsignedShort(buffer.get());
            this.totalLength = Unsigned.toUnsignedInt(buffer.getShort());

            this.identification = buffer.getInt();
            this.ttl = Unsigned.toUnsignedShort(buffer.get());

            this.protocolNumber = Unsigned.toUnsignedShort(buffer.get());
            this.protocol = ProtocolCodes.toProtocolIndex(this.protocolNumber);

            this.headerChecksum = Unsigned.toUnsignedInt(buffer.getShort());

            byte[] mTemp = new byte[4];
            buffer.get(mTemp, 0, 4);
            this.sourceAddress = InetAddress.getByAddress(mTemp);

            buffer.get(mTemp, 0, 4);
            this.destinationAddress = InetAddress.getByAddress(mTemp);
        }
    }

    /**
     * Parses a TCP header, options included, from the buffer's current position. Sequence and
     * acknowledgement numbers are kept as unsigned longs.
     */
    public static final class TcpHeader {
        public int sourcePort;
        public int destinationPort;
        public long sequenceNumber;
        public long acknowledgementNumber;
        public byte dataOffset;
        public int headerLength;
        public byte flags;
        public int window;
        public int checksum;
        public int urgentPointer;
        public byte[] options;

        @Override
        public final String toString() {
            StringBuilder builder = new StringBuilder("TCPHeader{");
            builder.append("sourcePort=").append(this.sourcePort).append(", destinationPort=").append(this.destinationPort).append(", sequenceNumber=").append(this.sequenceNumber).append(", acknowledgementNumber=").append(this.acknowledgementNumber).append(", headerLength=").append(this.headerLength).append(", window=").append(this.window).append(", checksum=").append(this.checksum).append(", flags=");
            byte b = this.flags;
            // Names only the low six flag bits; any higher bits are not printed.
            if (((b & 1) == 1 ? 1 : 0) != 0) builder.append(" FIN");
            if (((this.flags & 2) == 2 ? 1 : 0) != 0) builder.append(" SYN");
            if (((this.flags & 4) == 4 ? 1 : 0) != 0) builder.append(" RST");
            if (((this.flags & 8) == 8 ? 1 : 0) != 0) builder.append(" PSH");
            if (((this.flags & 16) == 16 ? 1 : 0) != 0) builder.append(" ACK");
            if (((this.flags & 32) == 32 ? 1 : 0) != 0) builder.append(" URG");
            builder.append('}');
            return builder.toString();
        }

        public TcpHeader(ByteBuffer buffer) {
            this.sourcePort = Unsigned.toUnsignedInt(buffer.getShort());
            this.destinationPort = Unsigned.toUnsignedInt(buffer.getShort());

            this.sequenceNumber = Unsigned.toUnsignedLong(buffer.getInt());
            this.acknowledgementNumber = Unsigned.toUnsignedLong(buffer.getInt());

            this.dataOffset = buffer.get();
            // The upper nibble of dataOffset is the header length in 32-bit words, and masking
            // then shifting right by 2 multiplies it by 4. For example, 0x50 gives 20, and 0x80
            // gives 32 with 12 option bytes.
            this.headerLength = (this.dataOffset & 0xF0) >> 2;
            this.flags = buffer.get();

            this.window = Unsigned.toUnsignedInt(buffer.getShort());
            this.checksum = Unsigned.toUnsignedInt(buffer.getShort());
            this.urgentPointer = Unsigned.toUnsignedInt(buffer.getShort());

            int mOptionsLength = this.headerLength - 20;
            // options stays null when the header has no option bytes.
            if (mOptionsLength > 0) {
                this.options = new byte[mOptionsLength];
                buffer.get(this.options, 0, mOptionsLength);
            }
        }
    }

    /**
     * Parses the fixed 8-byte UDP header. For traffic to or from port 53 it goes on to parse the
     * payload as a DNS message, consuming those bytes from the buffer.
     */
    public static final class UdpHeader {
        public int sourcePort;
        public int destinationPort;
        public int length;
        public int checksum;
        public DnsMessage dnsMessage;

        @Override
        public final String toString() {
            return "UDPHeader{sourcePort=" + this.sourcePort + ", destinationPort=" + this.destinationPort + ", length=" + this.length + ", checksum=" + this.checksum + "}";
        }

        public UdpHeader(ByteBuffer buffer) {
            this.sourcePort = Unsigned.toUnsignedInt(buffer.getShort());
            this.destinationPort = Unsigned.toUnsignedInt(buffer.getShort());
            this.length = Unsigned.toUnsignedInt(buffer.getShort());
            this.checksum = Unsigned.toUnsignedInt(buffer.getShort());

            if (this.sourcePort == 53 || this.destinationPort == 53)
                this.dnsMessage = new DnsMessage(buffer);
        }

        /**
         * Parses a DNS message from the buffer's current position, which must be the start of the
         * DNS payload. It reads the 12-byte header, then the questions, then the answers, in that
         * order; authority and additional sections are not parsed.
         */
        public static final class DnsMessage {
            public ByteBuffer buffer;
            public int id;
            public DnsFlags flags;
            public Integer questionCount;
            public Integer answerCount;
            public ArrayList<DnsName> questions;
            public ArrayList<DnsRecord> answers;

            public DnsMessage(ByteBuffer buffer) {
                // The copy keeps the same absolute indices as the original. Marking it here
                // records the message start, which readCompressedName resets to when resolving
                // pointer offsets.
                this.buffer = this.copyBuffer(buffer);
                ((Buffer) this.buffer).mark();

                this.id = Unsigned.toUnsignedInt(buffer.getShort());
                this.flags = new DnsFlags(buffer.getShort());

                this.questionCount = Unsigned.toUnsignedInt(buffer.getShort());
                this.answerCount = Unsigned.toUnsignedInt(buffer.getShort());

                // Skips the authority and additional counts, completing the 12-byte header.
                buffer.getShort();
                buffer.getShort();

                if (this.questionCount > 0) {
                    this.questions = new ArrayList<>();
                    do {
                        this.questions.add(new DnsName(buffer));
                    } while ((this.questionCount = this.questionCount - 1) > 0);
                }
                if (this.answerCount > 0) {
                    // A local counter is used, so answerCount keeps the header value that
                    // getAnswerCount returns.
                    int i = this.answerCount;
                    this.answers = new ArrayList<>();
                    do {
                        // Each record reads from the live buffer but resolves compression pointers
                        // in the marked copy.
                        this.answers.add(new DnsRecord(buffer, this.buffer));
                    } while (--i > 0);
                }
            }

            public final int getId() {
                return this.id;
            }

            /**
             * Copies the whole capacity, not just the remaining bytes, into a new buffer of the
             * same kind and byte order. It then restores position, limit and mark on both buffers,
             * so any index in the copy refers to the same byte as in the source.
             */
            public final ByteBuffer copyBuffer(final ByteBuffer buffer) {
                int originalPosition = buffer.position();
                int originalLimit = buffer.limit();
                int mark = -1;
                // reset() throws InvalidMarkException when no mark is set. mark then stays -1, and
                // no mark is restored.
                try {
                    ((Buffer) buffer).reset();
                    mark = buffer.position();
                } catch (InvalidMarkException e) {
                    // mark was not set
                }

                ByteBuffer copy;
                if (buffer.isDirect()) {
                    copy = ByteBuffer.allocateDirect(buffer.capacity());
                } else {
                    copy = ByteBuffer.allocate(buffer.capacity());
                }

                copy.order(buffer.order());

                ((Buffer) buffer).limit(buffer.capacity());
                ((Buffer) buffer).position(0);

                // Because the source was opened to its full capacity from 0, this put copies every
                // byte; position and limit are restored below.
                copy.put(buffer);

                // A mark can only be placed at the current position, so each buffer is moved to
                // the old mark, marked, and then returned to its original position below.
                if (mark != -1) {
                    ((Buffer) buffer).position(mark);
                    ((Buffer) buffer).mark();
                    ((Buffer) copy).position(mark);
                    ((Buffer) copy).mark();
                }

                ((Buffer) buffer).position(originalPosition);
                ((Buffer) buffer).limit(originalLimit);
                ((Buffer) copy).position(originalPosition);
                ((Buffer) copy).limit(originalLimit);

                return copy;
            }

            /**
             * Logs the rcode at verbose level, and returns true only when the rcode is 0.
             */
            public final Boolean isNoError() {
                Logger.Builder agentLog = XLog.tag(TAG);
                String str = "rcode" + "；" + "%d";
                Integer rcode = this.flags.getRcode();
                Object objects[] = new Object[1];
                objects[0] = rcode;
                agentLog.v(str, objects);

                return this.flags.getRcode().intValue() == 0;
            }

            public final int getAnswerCount() {
                return this.answerCount;
            }

            /**
             * Keeps the raw 16-bit flags, sign-extended into an int, and derives the rcode on
             * first request, caching it in the Integer field.
             */
            public static final class DnsFlags {
                public Integer rcode;
                public int flags;

                public DnsFlags(short flags) {
                    this.flags = flags;
                }

                public final Integer getRcode() {
                    Integer result = rcode;
                    if (result != null) {
                        return result;
                    }
                    // The rcode is the low four bits. For example, flags 0x8183 give 3, so
                    // isNoError returns false.
                    return rcode = (this.flags & 15) >> 0;
                }
            }

            /**
             * Reads one question entry: its name, then skips the 2-byte type and the 2-byte class.
             */
            public static final class DnsName {
                public String name;

                public DnsName(ByteBuffer buffer) {
                    readName(buffer);
                    buffer.getShort();
                    buffer.getShort();
                }

                /**
                 * read labels until the terminating zero length byte
                 * @param buffer ByteBuffer
                 */
                public final void readName(ByteBuffer buffer) {
                    short mLength;
                    // Labels are gathered into a 512-byte array with a '.' after each one; the
                    // final dot is dropped at the end.
                    byte[] name = new byte[512];
                    int index = 0; // the end of data
                    do {
                        mLength = Unsigned.toUnsignedShort(buffer.get());
                        if (mLength == 0) break;                // domain end
                        // Lengths below 192 are plain labels. A label that would overrun the
                        // buffer or the 512-byte array stops parsing and keeps the name read so
                        // far.
                        if (mLength < 192) {                  // normal domain
                            if (mLength > buffer.remaining() || index + mLength + 1 > name.length) {
                                XLog.tag(TAG).w("invalid domain");
                                break;
                            }
                            buffer.get(name, index, mLength);
                            index += mLength;
                            name[index++] = '.';
                        } else {
                            // In questions, compression pointers (top two bits set) are not
                            // followed; only a warning is logged.
                            XLog.tag(TAG).w("Unsupport compressed domain yet");
                        }
                    } while (buffer.remaining() > 0);
                    byte[] buffer1 = Arrays.copyOfRange(name, 0, Math.max(index - 1, 0));
                    this.name = new String(buffer1, StandardCharsets.UTF_8);
                }
            }

            /**
             * Parses one answer record in order: name, type, the skipped class and TTL, the data
             * length, and then the data. A (type 1) and CNAME (type 5) data are parsed; other data
             * is skipped by its length.
             */
            public static final class DnsRecord {
                public String name;
                public ByteBuffer buffer;
                public int type;
                public int dataOffset;
                public Object data;

                public DnsRecord(ByteBuffer buffer, ByteBuffer msgBufCompressed) {
                    // Keeps the live buffer so that writeIpAddress can patch the address bytes in
                    // place.
                    this.buffer = buffer;
                    this.readName(buffer, msgBufCompressed);
                    this.type = Unsigned.toUnsignedInt(buffer.getShort());
                    buffer.getShort();  //skip class
                    buffer.getInt();    //skip ttl
                    int dataLength = Unsigned.toUnsignedInt(buffer.getShort());
                    switch (this.type) {
                        case 1: {//A Record
                            // Absolute index of the 4 address bytes, used by writeIpAddress. It
                            // stays 0 for records that are not type 1.
                            this.dataOffset = buffer.position();
                            this.data = new ARecord(buffer);
                            break;
                        }
                        case 5: {//CNAME
                            this.data = new CnameRecord(buffer, dataLength);
                            break;
                        }
                        default: {
                            // Other record types are not parsed; their data is skipped.
                            ((Buffer) buffer).position(buffer.position() + dataLength);
                            break;
                        }
                    }
                }

                /**
                 * ni is a one-element array, so the write index is shared across recursive calls.
                 * Returns 0 on success and -1 on an invalid label or pointer; the labels gathered
                 * so far stay in name either way.
                 */
                public final int readCompressedName(byte[] name, int[] ni, ByteBuffer buffer, ByteBuffer msgBufCompressed) {
                    short mLength;
                    do {
                        mLength = Unsigned.toUnsignedShort(buffer.get());
                        if (mLength == 0) break;  // domain end
                        if (mLength >= 192) { // compressed domain
                            // A pointer is two bytes whose low 14 bits give an offset from the
                            // message start. For example, 0xC0 0x0C points to offset 12, just
                            // after the header.
                            int i = ((mLength & 0x3F) << 8) | Unsigned.toUnsignedShort(buffer.get());
                            XLog.tag(TAG).v("dns ptr jump to %d", i);
                            // pointerPos is where the pointer began. The copy shares indices with
                            // the live buffer, so pointerPos can be compared with start even on
                            // the first jump.
                            int pointerPos = buffer.position() - 2;
                            ((Buffer) msgBufCompressed).reset();
                            // Resetting to the mark yields the message start, wherever earlier
                            // jumps left the copy's position.
                            int start = msgBufCompressed.position();
                            // a pointer may only refer to an earlier part of the message
                            if (i >= pointerPos - start || start + i >= msgBufCompressed.limit()) {
                                XLog.tag(TAG).w("invalid domain");
                                return -1;
                            }
                            ((Buffer) msgBufCompressed).position(start + i);
                            // A pointer ends the name, so the recursive read's result is returned
                            // directly. The live buffer has already consumed both pointer bytes
                            // and now sits at the record type.
                            return readCompressedName(name, ni, msgBufCompressed, msgBufCompressed);
                        }
                        if (mLength > buffer.remaining() || ni[0] + mLength + 1 > name.length) {
                            XLog.tag(TAG).w("invalid domain");
                            return -1;
                        }
                        buffer.get(name, ni[0], mLength);
                        ni[0] += mLength;
                        name[ni[0]] = '.';
                        ni[0] += 1;
                    } while (buffer.remaining() > 0);
                    return 0;
                }

                /**
                 * The return code of readCompressedName is not checked, so a failed read still
                 * keeps the labels gathered before the failure.
                 */
                public final void readName(ByteBuffer buffer, ByteBuffer msgBufCompressed) {
                    byte[] name = new byte[512];
                    int[] ni = {0};
                    this.readCompressedName(name, ni, buffer, msgBufCompressed);

                    byte[] buffer1 = Arrays.copyOfRange(name, 0, Math.max(ni[0] - 1, 0));
                    this.name = new String(buffer1, StandardCharsets.UTF_8);
                    XLog.tag(TAG).v("get dns rsp of name:%s", this.name);
                }

                public final int getType() {
                    return this.type;
                }

                /**
                 * Valid only when the type is 1, because for other types data is not an ARecord.
                 */
                public final Long getIpAddress() {
                    return ((ARecord) this.data).address;
                }

                /**
                 * The absolute put leaves the buffer position unchanged. The new address lands in
                 * the shared bytes that writeUdpPacket copies as payload; it is meaningful only
                 * for type-1 records.
                 */
                public final void writeIpAddress(int address) {
                    this.buffer.putInt(this.dataOffset, address);
                }

                public final class ARecord {
                    public Long address;

                    /**
                     * Reads the 4 address bytes as an unsigned 32-bit value in network byte order.
                     */
                    public ARecord(ByteBuffer buffer) {
                        this.address = Unsigned.toUnsignedLong(buffer.getInt());
                        XLog.tag(getTag()).v("get dns rsp of ip:%s", IpConvert.intToIp(this.address));
                    }
                }

                /**
                 * Consumes dataLength bytes so the buffer advances to the next record; the bytes
                 * are read but not kept.
                 */
                public final class CnameRecord {
                    public CnameRecord(ByteBuffer buffer, int dataLength) {
                        byte[] buffer1 = new byte[dataLength];
                        buffer.get(buffer1, 0, dataLength);
                    }
                }
            }
        }
    }
}
