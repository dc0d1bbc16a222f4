package solsara;

import java.nio.ByteBuffer;

/**
 * Parses one row from a block: a flag byte at the row start, a column count two bytes later, then
 * one length-prefixed value per column.
 */
public class RowParser {
    private static final int FLAG_16 = 16;
    private static final int FLAG_128 = 128;
    private static final int FLAG_64 = 64;
    private static final int FLAG_32 = 32;
    private static final int FLAG_8 = 8;
    private static final int FLAG_4 = 4;
    private static final int FLAG_1 = 1;
    private static final int FLAG_2 = 2;
    private boolean skipDeleted = false;

    private int blockSize;

    public void setSkipDeleted(boolean skipDeleted) {
        this.skipDeleted = skipDeleted;
    }

    /**
     * Result has error set and no columns when the offset is too close to the end, the row is
     * deleted and not kept, or the flags map to no row type.
     */
    public RowResult parseRow(ByteBuffer block, int offset, int blockSize, ColumnSink sink, int rowPairIndex, int candidateId) {
        RowResult result = new RowResult();
        this.blockSize = blockSize;

        // Requires at least four bytes from offset, so the reads at offset and offset + 2 stay
        // inside the block.
        if (offset >= blockSize - 3) {
            result.error = "Offset out of bounds";
            return result;
        }

        int flags = block.get(offset) & 0xff;
        // Bit 16 marks a deleted row. With skipDeleted false the row is returned unparsed, with
        // deleted set. With it true, parsing goes on.
        if ((flags & FLAG_16) > 0) {
            result.deleted = true;
            if (!skipDeleted){
                result.error = "Deleted row, skip";
                return result;
            }
        }

        // The row type is also the header length: the first column marker sits at offset +
        // rowType. For example, flags 0x2C give 3, so the first marker is at offset + 3.
        int rowType = rowType(flags, block, offset);
        if (rowType < 0) {
            result.error = "Unsupported row type";
            return result;
        }

        if ((flags & FLAG_128) > 0) {
            result.flag128 = true;
        }

        int parsedColumns = readColumns(block, offset, rowType, sink, rowPairIndex);
        result.hasColumns = parsedColumns > 0;
        result.columnCount = parsedColumns;

        return result;
    }

    /**
     * Rules are checked in order and the first match wins, so reordering them changes the result.
     * -1 means unsupported.
     */
    private int rowType(int flags, ByteBuffer block, int offset) {
        if ((flags & FLAG_128) > 0) {
            return 19;
        }
        // Flags 0x3C are also rejected when the count byte at offset + 2 is 0x3C or 0x2C.
        if (hasBits(flags, FLAG_32, FLAG_16, FLAG_8, FLAG_4) && (flags & (FLAG_128 | FLAG_64 | FLAG_1 | FLAG_2)) == 0) {
            int columnMarker = block.get(offset + 2) & 0xff;
            if (columnMarker == 0x3C || columnMarker == 0x2C) {
                return -1;
            }
            return 3;
        }
        if (hasBits(flags, FLAG_32, FLAG_16, FLAG_8, FLAG_4, FLAG_64) && !hasBits(flags, FLAG_128, FLAG_1, FLAG_2)) {
            return 4;
        }
        if (hasBits(flags, FLAG_32, FLAG_8, FLAG_4) && (flags & (FLAG_64 | FLAG_16)) == 0) {
            return 3;
        }
        if (hasBits(flags, FLAG_64, FLAG_32, FLAG_8, FLAG_4)) {
            return 4;
        }
        if (!hasBits(flags, FLAG_32) && hasBits(flags, FLAG_8, FLAG_4)) {
            return ((flags & FLAG_64) > 0) ? 10 : 9;
        }
        if (hasBits(flags, FLAG_32) && !hasBits(flags, FLAG_8, FLAG_4)) {
            return ((flags & FLAG_64) > 0) ? 10 : -1;
        }
        if (((flags & FLAG_1) > 0) && !hasBits(flags, FLAG_32)) {
            return ((flags & FLAG_64) > 0) ? 10 : 9;
        }
        if (hasBits(flags, FLAG_4) && !hasBits(flags, FLAG_1, FLAG_2, FLAG_16, FLAG_8, FLAG_32, FLAG_64, FLAG_128)) {
            return 3;
        }
        if (hasBits(flags, FLAG_2, FLAG_4) && !hasBits(flags, FLAG_64)) {
            return 3;
        }
        if (!hasBits(flags, FLAG_32) && hasBits(flags, FLAG_8) && !hasBits(flags, FLAG_4) && hasBits(flags, FLAG_64) && !hasBits(flags, FLAG_1)) {
            return 16;
        }
        if (hasBits(flags, FLAG_32, FLAG_8)) {
            return ((flags & FLAG_64) > 0) ? 10 : 9;
        }
        if (hasBits(flags, FLAG_16, FLAG_4) && !hasBits(flags, FLAG_64)) {
            return 3;
        }
        if (hasBits(flags, FLAG_16) && !hasBits(flags, FLAG_1, FLAG_2, FLAG_4, FLAG_8, FLAG_32, FLAG_64, FLAG_128)) {
            return -1;
        }
        if (hasBits(flags, FLAG_8) && !hasBits(flags, FLAG_1, FLAG_2, FLAG_4, FLAG_16, FLAG_32, FLAG_64, FLAG_128)) {
            return 15;
        }
        // Flag byte 0 maps to 9.
        if (!hasBits(flags, FLAG_8, FLAG_1, FLAG_2, FLAG_4, FLAG_16, FLAG_32, FLAG_64, FLAG_128)) {
            return 9;
        }
        return 3;
    }

    /**
     * True only if every mask shares a bit with value, and true for no masks. So !hasBits(a, b)
     * means at least one of them is clear, not that all are.
     */
    private boolean hasBits(int value, int... masks) {
        for (int mask : masks) {
            if ((value & mask) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns how many columns the loop reached. A column whose bytes run past the block is still
     * counted but sends nothing to the sink.
     */
    private int readColumns(ByteBuffer block, int startOffset, int rowType, ColumnSink sink, int rowPairIndex) {
        int columnCount = block.get(startOffset + 2) & 0xff;
        if (columnCount == 0 || columnCount > 255) {
            return 0;
        }
        int consumed = 0;
        int index = 0;
        for (; index < columnCount; index++) {
            // Absolute position is row start, plus header length, plus the bytes taken by earlier
            // columns.
            int absolutePos = startOffset + rowType + consumed;
            if (absolutePos >= blockSize - 1) {
                break;
            }
            // 0xFF: null column, 0xFE: two-byte length follows, otherwise the byte itself is the length
            int marker = block.get(absolutePos) & 0xff;
            if (marker == 0xFF) {
                consumed++;
                sink.addText(index, rowPairIndex, (byte[]) null, 0);
            } else if (marker == 0xFE) {
                consumed++;
                if (absolutePos + 3 <= blockSize) {
                    // Reads the length with the buffer's byte order.
                    int length = block.getShort(absolutePos + 1) & 0xFFFF;
                    consumed += 2;
                    // If the value is empty or does not fit, only the marker and the two length
                    // bytes are consumed.
                    if (length > 0 && absolutePos + 3 + length <= blockSize) {
                        sink.addBytes(index, rowPairIndex, block, absolutePos + 3, length, length);
                        consumed += length;
                    }
                } else {
                    break;
                }
            } else {
                consumed++;
                // Example: marker 0x05 at p sends bytes p + 1 to p + 5 and advances consumed by 6.
                if (marker > 0 && absolutePos + 1 + marker <= blockSize) {
                    sink.addBytes(index, rowPairIndex, block, absolutePos + 1, marker, marker);
                    consumed += marker;
                } else if (marker == 0) {
                    sink.addText(index, rowPairIndex, (byte[]) null, 0);
                }
            }
        }
        return index;
    }


    public static class RowResult {
        public boolean hasColumns = false;
        public int columnCount = 0;
        public boolean deleted = false;
        public boolean flag128 = false;
        public String error;
    }

    /**
     * The default methods hex-encode raw bytes and pass them to addColumn. Null columns arrive as
     * a null byte array with length 0.
     */
    public interface ColumnSink {
        void addColumn(int column, int rowPairIndex, String hex, int length);

        default void addText(int column, int rowPairIndex, byte[] data, int length) {
            addColumn(column, rowPairIndex, HexUtil.encode(data), length);
        }

        default void addBytes(int column, int rowPairIndex, ByteBuffer data, int offset, int byteCount, int length) {
            addColumn(column, rowPairIndex, HexUtil.encode(data, offset, byteCount), length);
        }
    }
}
