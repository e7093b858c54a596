package com.pelsavio.mars.marssdk.scan;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Tells whether an APK carries an APK Signature Scheme v2 block (used by PackageParser). */
public final class ApkSignatureSchemeV2 {
    private static final int EOCD_MIN_SIZE = 22;
    private static final int EOCD_SIG = 0x06054b50;
    private static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"
    private static final int V2_BLOCK_ID = 0x7109871a;

    private ApkSignatureSchemeV2() {}

    public static boolean hasSignature(String apkPath) {
        if (apkPath == null) return false;
        try (RandomAccessFile f = new RandomAccessFile(apkPath, "r")) {
            long len = f.length();
            if (len < EOCD_MIN_SIZE) return false;
            int tail = (int) Math.min(len, EOCD_MIN_SIZE + 0xffff);
            byte[] buf = new byte[tail];
            f.seek(len - tail);
            f.readFully(buf);
            ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = -1;
            for (int i = tail - EOCD_MIN_SIZE; i >= 0; i--) {
                if (b.getInt(i) == EOCD_SIG) { eocd = i; break; }
            }
            if (eocd < 0) return false;
            long cdOffset = b.getInt(eocd + 16) & 0xffffffffL;
            if (cdOffset < 32 || cdOffset > len) return false;
            byte[] footer = new byte[24];
            f.seek(cdOffset - 24);
            f.readFully(footer);
            ByteBuffer ft = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
            if (ft.getLong(8) != MAGIC_LO || ft.getLong(16) != MAGIC_HI) return false;
            long blockSize = ft.getLong(0);
            long blockStart = cdOffset - blockSize - 8;
            if (blockSize < 24 || blockStart < 0) return false;
            int pairsLen = (int) (blockSize - 24);
            byte[] pairs = new byte[pairsLen];
            f.seek(blockStart + 8);
            f.readFully(pairs);
            ByteBuffer p = ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN);
            while (p.remaining() >= 12) {
                long pairLen = p.getLong();
                if (pairLen < 4 || pairLen > p.remaining()) return false;
                int id = p.getInt();
                if (id == V2_BLOCK_ID) return true;
                p.position(p.position() + (int) (pairLen - 4));
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
