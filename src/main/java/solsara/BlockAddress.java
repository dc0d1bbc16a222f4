package solsara;

/**
 * Block address constants and utilities.
 * Address ranges, block sizes, and block number encoding/decoding.
 *
 * Usage:
 * - Address range constants (ADDR_RANGE_1-10)
 * - Block size constants (SECTOR_SIZE, PAGE_SIZE, MIN_BLOCK_SIZE)
 * - Byte encoding constants (REDO_MAGIC_LE, REDO_MAGIC_BE, BYTE_A/B)
 * - 64-bit block number decoding (low32, mid16, high8)
 * - Format block address as hex string
 * - 32-bit file/block packing (high 10 = file, low 22 = block)
 */
public final class BlockAddress {

    /**
     * Constants and static helpers only, so instances are never created.
     */
    private BlockAddress() {}

    // ======================== Known address ranges ========================

    /**
     * Known address range starts.
     */
    public static final int ADDR_RANGE_1 = 0x0A10_0000;
    public static final int ADDR_RANGE_2 = 0x0A20_0000;
    public static final int ADDR_RANGE_3 = 0x0B10_0000;
    public static final int ADDR_RANGE_4 = 0x0B20_0000;
    public static final int ADDR_RANGE_5 = 0x0C10_0000;
    public static final int ADDR_RANGE_6 = 0x0C20_0000;
    public static final int ADDR_RANGE_7 = 0x1200_0000;
    public static final int ADDR_RANGE_8 = 0x1300_0000;
    public static final int ADDR_RANGE_9 = 0x1500_0000;
    public static final int ADDR_RANGE_10 = 0x1700_0000;

    // ======================== Block sizes ========================

    /** Minimum block size (512 bytes) */
    public static final int MIN_BLOCK_SIZE = 512;

    /** Standard page size (4096 bytes) */
    public static final int PAGE_SIZE = 4096;

    /** Sector size (512 bytes) - same as MIN_BLOCK_SIZE */
    public static final int SECTOR_SIZE = 512;

    /** Kilobyte (1024 bytes) */
    public static final int KILOBYTE = 1024;

    /** Alternative page size (4096 bytes) */
    public static final int PAGE_SIZE_ALT = 4096;

    // ======================== Byte encoding constants ========================

    /**
     * Redo log magic bytes at offset 28 of the first block; which one matches selects the byte order.
     * REDO_MAGIC_LE = bytes 7D 7C 7B 7A (descending), little-endian file
     * REDO_MAGIC_BE = bytes 7A 7B 7C 7D (ascending), big-endian file
     */
    public static final byte[] REDO_MAGIC_LE = {0x7D, 0x7C, 0x7B, 0x7A};
    public static final byte[] REDO_MAGIC_BE = {0x7A, 0x7B, 0x7C, 0x7D};

    // Common byte values
    public static final byte BYTE_A = 0x22;
    public static final byte BYTE_B = (byte) 0x82;

    // ======================== Block number decoding ========================

    public static int lowBits32(long blocknum) {
        return (int) (blocknum & 0xFFFF_FFFFL);
    }

    public static int midBits16(long blocknum) {
        // Bits 32 to 47. This overlaps no other field read here.
        return (int) ((blocknum >>> 32) & 0xFFFFL);
    }

    public static int highBits8(long blocknum) {
        // Bits 48 to 55. Bits 56 to 63 are read by none of these helpers.
        return (int) ((blocknum >>> 48) & 0xFFL);
    }

    public static String formatParts(long blocknum) {
        int b1 = lowBits32(blocknum);
        int b2 = midBits16(blocknum);
        int b3 = highBits8(blocknum);
        // Parts print low first. 0x0012345689ABCDEF gives "0x89ABCDEF.3456.12".
        return String.format("0x%08X.%04X.%02X", b1, b2, b3);
    }

    // ======================== Block number packing (32-bit) ========================

    public static int getFileIndex(int msf) {
        // The top 10 bits are the file and the low 22 the block. The unsigned shift keeps the sign
        // bit from smearing into the file index.
        return (msf >>> 22) & 0x3FF;
    }

    public static int getBlockIndex(int msf) {
        return msf & 0x3FFFFF;
    }

    public static int pack(int file, int block) {
        // Out-of-range inputs lose their high bits silently: file 0x400 packs as 0. pack(3, 5)
        // gives 0x00C00005.
        return ((file & 0x3FF) << 22) | (block & 0x3FFFFF);
    }

    public static String formatFileBlock(int msf) {
        return String.format("0x%08X (File: %d, Block: %d)",
                msf, getFileIndex(msf), getBlockIndex(msf));
    }

    /**
     * Check if a packed database version (compatVsn) is within one of the known version ranges.
     */
    public static boolean isKnownVersion(int version) {
        // All bounds are inclusive and positive, so negative versions always return false.
        if (version >= 0x0B20_0000 && version <= 0x0B20_0400) return true;
        if (version >= 0x0C10_0000 && version <= 0x0C10_0200) return true;
        if (version >= 0x0C20_0000 && version <= 0x0C20_0100) return true;
        if (version >= 0x1200_0000 && version <= 0x120E_0000) return true;
        if (version >= 0x1300_0000 && version <= 0x131C_0000) return true;
        if (version >= 0x1500_0000 && version <= 0x1508_0000) return true;
        if (version >= 0x1700_0000 && version <= 0x171A_0000) return true;
        if (version >= 0x0A20_0000 && version <= 0x0A20_0500) return true;
        return false;
    }

    /**
     * Formats a packed version number as dotted decimal.
     */
    public static String formatVersion(int v) {
        if (v >= 0x1200_0000) {
            // Three parts: 8.8.8 bits
            return String.format("%d.%d.%d",
                    (v >>> 24) & 0xFF, (v >>> 16) & 0xFF, (v >>> 8) & 0xFF);
        } else {
            // Four parts: 8.4.4.8 bits
            return String.format("%d.%d.%d.%d",
                    (v >>> 24) & 0xFF, (v >>> 20) & 0xF, (v >>> 16) & 0xF, (v >>> 8) & 0xFF);
        }
    }

    // ======================== Numeric literals ========================

    /** Limit constant (1000) */
    public static final int LIMIT_1000 = 1000;

    /** Limit constant (4096) - same as PAGE_SIZE */
    public static final int LIMIT_4096 = 4096;

    /** No value marker */
    public static final int NO_VALUE = -1;
}
