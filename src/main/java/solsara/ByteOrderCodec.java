/*
 * Reads and writes fixed-width unsigned integers and SCN values in byte buffers, in big- or
 * little-endian order as set by the instance's bigEndian flag. Each instance method passes the
 * call to a static Le or Be helper, so callers must set the byte order before reading or writing.
 * setVersion derives a display string through BlockAddress.formatVersion, and a block size from
 * the version. The SCN readers return Uint64Value and map six bytes of 0xFF to
 * Uint64Value.maxValue(). The checksum helpers XOR a buffer's 16-bit words.
 */
package solsara;

/**
 * Redo log file byte order codec.
 */
public class ByteOrderCodec {

    /**
     * Starts false, so every dispatching method reads and writes little-endian until useBigEndian
     * or setBigEndian(true) is called.
     */
    private boolean bigEndian;
    private int version;
    /**
     * Stays null until setVersion runs, so getVersionString returns null on a new instance.
     */
    private String versionName;
    /**
     * Derived only in setVersion; it keeps the constructor's 1000 until that is called.
     */
    private int blockSize;

    public ByteOrderCodec() {
        this.blockSize = 1000;
        this.bigEndian = false;
        this.version = 0;
    }

    public void useBigEndian() { this.bigEndian = true; }
    public void setBigEndian(boolean bigEndian) { this.bigEndian = bigEndian; }
    public boolean isBigEndian() { return bigEndian; }

    public int getVersion() { return version; }

    /**
     * The version is compared as a threshold: 0x16000000 yields block size 1000, while 0x17000000
     * or any larger positive int yields 4096.
     */
    public void setVersion(int version) {
        this.version = version;
        this.versionName = BlockAddress.formatVersion(version);
        if (version >= 0x17000000) {
            this.blockSize = 4096;
        } else {
            this.blockSize = 1000;
        }
    }

    public String getVersionString() { return versionName; }
    public int getBlockSize() { return blockSize; }

    public int readUShort(byte[] buf, int offset) {
        return bigEndian ? readUShortBe(buf, offset) : readUShortLe(buf, offset);
    }

    public long readUInt32(byte[] buf, int offset) {
        return bigEndian ? readUInt32Be(buf, offset) : readUInt32Le(buf, offset);
    }

    /**
     * The little-endian branch reads seven bytes through readUInt48Le, so either order consumes
     * offset through offset+6.
     */
    public long readUInt56(byte[] buf, int offset) {
        return bigEndian ? readUInt56Be(buf, offset) : readUInt48Le(buf, offset);
    }

    public long readLong(byte[] buf, int offset) {
        return bigEndian ? readLongBe(buf, offset) : readLongLe(buf, offset);
    }

    public Uint64Value readScn(byte[] buf, int offset) {
        return bigEndian ? readScnBe(buf, offset) : readScnLe(buf, offset);
    }

    public Uint64Value readScnLegacy(byte[] buf, int offset) {
        return bigEndian ? readScnBeLegacy(buf, offset) : readScnLeLegacy(buf, offset);
    }

    /**
     * Result is in 0..65535; needs offset+1 inside the buffer.
     */
    public static int readUShortLe(byte[] buf, int offset) {
        return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8);
    }

    /**
     * Returned as a long so a high top bit stays positive: bytes FF FF FF FF give 4294967295, not
     * -1.
     */
    public static long readUInt32Le(byte[] buf, int offset) {
        return ((long)(buf[offset] & 0xFF)) |
               ((long)(buf[offset + 1] & 0xFF) << 8) |
               ((long)(buf[offset + 2] & 0xFF) << 16) |
               ((long)(buf[offset + 3] & 0xFF) << 24);
    }

    /**
     * Reads seven bytes into bits 0..55, e.g. 01 00 00 00 00 00 02 gives 0x02000000000001.
     */
    public static long readUInt48Le(byte[] buf, int offset) {
        return ((long)(buf[offset] & 0xFF)) |
               ((long)(buf[offset + 1] & 0xFF) << 8) |
               ((long)(buf[offset + 2] & 0xFF) << 16) |
               ((long)(buf[offset + 3] & 0xFF) << 24) |
               ((long)(buf[offset + 4] & 0xFF) << 32) |
               ((long)(buf[offset + 5] & 0xFF) << 40) |
               ((long)(buf[offset + 6] & 0xFF) << 48);
    }

    /**
     * The eighth byte lands in bit 56 and up, so a high bit set in buf[offset+7] gives a negative
     * long.
     */
    public static long readLongLe(byte[] buf, int offset) {
        return ((long)(buf[offset] & 0xFF)) |
               ((long)(buf[offset + 1] & 0xFF) << 8) |
               ((long)(buf[offset + 2] & 0xFF) << 16) |
               ((long)(buf[offset + 3] & 0xFF) << 24) |
               ((long)(buf[offset + 4] & 0xFF) << 32) |
               ((long)(buf[offset + 5] & 0xFF) << 40) |
               ((long)(buf[offset + 6] & 0xFF) << 48) |
               ((long)(buf[offset + 7] & 0xFF) << 56);
    }

    /**
     * Only the first six bytes are tested for the all-ones case; bytes 6 and 7 are not checked
     * there.
     */
    public static Uint64Value readScnLe(byte[] buf, int offset) {
        if ((buf[offset] & 0xFF) == 0xFF && (buf[offset + 1] & 0xFF) == 0xFF &&
            (buf[offset + 2] & 0xFF) == 0xFF && (buf[offset + 3] & 0xFF) == 0xFF &&
            (buf[offset + 4] & 0xFF) == 0xFF && (buf[offset + 5] & 0xFF) == 0xFF) {
            return Uint64Value.maxValue();
        }
        // The high bit of byte 5 selects the eight-byte form: bytes 6 and 7 go before byte 4, and
        // byte 5 is passed with that bit cleared, e.g. 0x81 becomes 0x01.
        if ((buf[offset + 5] & 0x80) == 0x80) {
            return new Uint64Value(buf[offset], buf[offset + 1],
                                   buf[offset + 2], buf[offset + 3],
                                   buf[offset + 6], buf[offset + 7],
                                   buf[offset + 4], (byte)(buf[offset + 5] & 0x7F));
        }
        return new Uint64Value(buf[offset], buf[offset + 1],
                               buf[offset + 2], buf[offset + 3],
                               buf[offset + 4], buf[offset + 5]);
    }

    /**
     * Unlike readScnLe, this layout puts the two-byte field first: bytes 2..5 lead the constructor
     * arguments and bytes 0..1 follow.
     */
    public static Uint64Value readScnLeLegacy(byte[] buf, int offset) {
        if ((buf[offset] & 0xFF) == 0xFF && (buf[offset + 1] & 0xFF) == 0xFF &&
            (buf[offset + 2] & 0xFF) == 0xFF && (buf[offset + 3] & 0xFF) == 0xFF &&
            (buf[offset + 4] & 0xFF) == 0xFF && (buf[offset + 5] & 0xFF) == 0xFF) {
            return Uint64Value.maxValue();
        }
        // Here the flag is byte 1's high bit; in the flagged form the two middle arguments are
        // zero and byte 1 is passed masked to 0x7F.
        if ((buf[offset + 1] & 0x80) == 0x80) {
            return new Uint64Value(buf[offset + 2], buf[offset + 3],
                                   buf[offset + 4], buf[offset + 5],
                                   (byte)0, (byte)0,
                                   buf[offset], (byte)(buf[offset + 1] & 0x7F));
        }
        return new Uint64Value(buf[offset + 2], buf[offset + 3],
                               buf[offset + 4], buf[offset + 5],
                               buf[offset], buf[offset + 1]);
    }

    public static int readUShortBe(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
    }

    /**
     * Result is in 0..16777215 and fits an int without sign issues.
     */
    public static int readUInt24Be(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 16) |
               ((buf[offset + 1] & 0xFF) << 8) |
               (buf[offset + 2] & 0xFF);
    }

    public static long readUInt32Be(byte[] buf, int offset) {
        return ((long)(buf[offset] & 0xFF) << 24) |
               ((long)(buf[offset + 1] & 0xFF) << 16) |
               ((long)(buf[offset + 2] & 0xFF) << 8) |
               ((long)(buf[offset + 3] & 0xFF));
    }

    /**
     * Not a plain seven-byte big-endian read: bytes 0..3 form the low 32 bits, byte 5 goes to bits
     * 32..39, byte 4 to 40..47 and byte 6 to 48..55. For example, 00 00 00 01 00 02 03 gives
     * 0x0003000200000001.
     */
    public static long readUInt56Be(byte[] buf, int offset) {
        return ((long)(buf[offset] & 0xFF) << 24) |
               ((long)(buf[offset + 1] & 0xFF) << 16) |
               ((long)(buf[offset + 2] & 0xFF) << 8) |
               ((long)(buf[offset + 3] & 0xFF)) |
               ((long)(buf[offset + 4] & 0xFF) << 40) |
               ((long)(buf[offset + 5] & 0xFF) << 32) |
               ((long)(buf[offset + 6] & 0xFF) << 48);
    }

    /**
     * A high bit set in the first byte makes the result negative.
     */
    public static long readLongBe(byte[] buf, int offset) {
        return ((long)(buf[offset] & 0xFF) << 56) |
               ((long)(buf[offset + 1] & 0xFF) << 48) |
               ((long)(buf[offset + 2] & 0xFF) << 40) |
               ((long)(buf[offset + 3] & 0xFF) << 32) |
               ((long)(buf[offset + 4] & 0xFF) << 24) |
               ((long)(buf[offset + 5] & 0xFF) << 16) |
               ((long)(buf[offset + 6] & 0xFF) << 8) |
               ((long)(buf[offset + 7] & 0xFF));
    }

    /**
     * Each field's bytes are reversed so the constructor gets the same argument order as
     * readScnLe: bytes 3,2,1,0 then 5,4, or 7,6,5,4 when byte 4 carries the flag.
     */
    public static Uint64Value readScnBe(byte[] buf, int offset) {
        if ((buf[offset] & 0xFF) == 0xFF && (buf[offset + 1] & 0xFF) == 0xFF &&
            (buf[offset + 2] & 0xFF) == 0xFF && (buf[offset + 3] & 0xFF) == 0xFF &&
            (buf[offset + 4] & 0xFF) == 0xFF && (buf[offset + 5] & 0xFF) == 0xFF) {
            return Uint64Value.maxValue();
        }
        if ((buf[offset + 4] & 0x80) == 0x80) {
            return new Uint64Value(buf[offset + 3], buf[offset + 2],
                                   buf[offset + 1], buf[offset],
                                   buf[offset + 7], buf[offset + 6],
                                   buf[offset + 5], (byte)(buf[offset + 4] & 0x7F));
        }
        return new Uint64Value(buf[offset + 3], buf[offset + 2],
                               buf[offset + 1], buf[offset],
                               buf[offset + 5], buf[offset + 4]);
    }

    /**
     * This mirrors readScnLeLegacy with the bytes of each field reversed: the flag sits in byte 0,
     * bytes 5..2 lead, and bytes 1 and 0 follow.
     */
    public static Uint64Value readScnBeLegacy(byte[] buf, int offset) {
        if ((buf[offset] & 0xFF) == 0xFF && (buf[offset + 1] & 0xFF) == 0xFF &&
            (buf[offset + 2] & 0xFF) == 0xFF && (buf[offset + 3] & 0xFF) == 0xFF &&
            (buf[offset + 4] & 0xFF) == 0xFF && (buf[offset + 5] & 0xFF) == 0xFF) {
            return Uint64Value.maxValue();
        }
        if ((buf[offset] & 0x80) == 0x80) {
            return new Uint64Value(buf[offset + 5], buf[offset + 4],
                                   buf[offset + 3], buf[offset + 2],
                                   (byte)0, (byte)0,
                                   buf[offset + 1], (byte)(buf[offset] & 0x7F));
        }
        return new Uint64Value(buf[offset + 5], buf[offset + 4],
                               buf[offset + 3], buf[offset + 2],
                               buf[offset + 1], buf[offset]);
    }

    /**
     * Only the low 16 bits are written, e.g. 0x12345 stores 0x2345.
     */
    public void writeUShort(byte[] buf, int offset, int value) {
        if (bigEndian) writeUShortBe(buf, offset, value);
        else writeUShortLe(buf, offset, value);
    }

    /**
     * Only the low 32 bits of the long are written; higher bits are dropped.
     */
    public void writeUInt32(byte[] buf, int offset, long value) {
        if (bigEndian) writeUInt32Be(buf, offset, value);
        else writeUInt32Le(buf, offset, value);
    }

    public static void writeUShortLe(byte[] buf, int offset, int value) {
        buf[offset] = (byte)(value & 0xFF);
        buf[offset + 1] = (byte)((value >>> 8) & 0xFF);
    }

    public static void writeUShortBe(byte[] buf, int offset, int value) {
        buf[offset] = (byte)((value >>> 8) & 0xFF);
        buf[offset + 1] = (byte)(value & 0xFF);
    }

    public static void writeUInt32Le(byte[] buf, int offset, long value) {
        buf[offset] = (byte)(value & 0xFF);
        buf[offset + 1] = (byte)((value >>> 8) & 0xFF);
        buf[offset + 2] = (byte)((value >>> 16) & 0xFF);
        buf[offset + 3] = (byte)((value >>> 24) & 0xFF);
    }

    /**
     * Writes the bytes most significant first, so readUInt32Be at the same offset returns the
     * value's low 32 bits.
     */
    public static void writeUInt32Be(byte[] buf, int offset, long value) {
        buf[offset] = (byte)((value >>> 24) & 0xFF);
        buf[offset + 1] = (byte)((value >>> 16) & 0xFF);
        buf[offset + 2] = (byte)((value >>> 8) & 0xFF);
        buf[offset + 3] = (byte)(value & 0xFF);
    }

    // XOR of all 16-bit words, skipping the word at offset 14
    public int checksumUShorts(byte[] buf, int length) {
        int checksum = 0;
        // Steps by two and reads buf[i+1], so length should be even and no more than buf.length.
        // Because the word at offset 14 is skipped, it can be rewritten without changing the
        // result.
        for (int i = 0; i < length; i += 2) {
            if (i != 14) {
                checksum ^= readUShort(buf, i);
            }
        }
        return checksum;
    }

    /**
     * Static form that always reads little-endian, whatever an instance's flag says; it gives the
     * same result as checksumUShorts only on a little-endian instance.
     */
    public static int checksumUShortsLe(byte[] buf, int length) {
        int checksum = 0;
        for (int i = 0; i < length; i += 2) {
            if (i != 14) {
                checksum ^= readUShortLe(buf, i);
            }
        }
        return checksum;
    }
}
