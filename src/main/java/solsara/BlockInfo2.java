/*
 * Immutable value holding a block source's id, name, start and end offsets, block size and byte
 * order. The constructor normalizes the name and byte order so neither is ever null, and equals,
 * hashCode and toKeyString all use the same six fields.
 */
package solsara;

import java.nio.ByteOrder;
import java.util.Objects;

public final class BlockInfo2 {

    private final long dbid;
    private final String name;
    private final long startOffset;
    private final long endOffset;
    private final int blockSize;
    private final ByteOrder byteOrder;

    public BlockInfo2(long dbid, String name, long startOffset, long endOffset,
                      int blockSize, ByteOrder byteOrder) {
        this.dbid = dbid;
        // Null, empty or whitespace-only names become "UNKNOWN"; other names are trimmed, so "
        // data " is stored as "data".
        this.name = name == null || name.isBlank() ? "UNKNOWN" : name.trim();
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.blockSize = blockSize;
        this.byteOrder = byteOrder == null ? ByteOrder.LITTLE_ENDIAN : byteOrder;
    }

    /**
     * Sets only block size and byte order; the zero id makes getDisplayName leave out the DBID
     * part.
     */
    public static BlockInfo2 ofBlockSize(int blockSize, ByteOrder byteOrder) {
        return new BlockInfo2(0, "UNKNOWN", 0, 0, blockSize, byteOrder);
    }

    public long getDbid() {
        return dbid;
    }

    public String getName() {
        return name;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    /**
     * Joins all six fields with "|": id 3, name "T", offsets 0 and 8192, size 8192, little-endian
     * give "3|T|0|8192|8192|LITTLE_ENDIAN".
     */
    public String toKeyString() {
        return dbid + "|" + name + "|" + startOffset + "|" + endOffset + "|" + blockSize + "|" + byteOrder;
    }

    public String getDisplayName() {
        // A zero id gives "T / 8192"; id 3 gives "T / DBID 3 / 8192".
        if (dbid == 0) return name + " / " + blockSize;
        return name + " / DBID " + dbid + " / " + blockSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlockInfo2 other)) return false;
        return dbid == other.dbid
                && startOffset == other.startOffset
                && endOffset == other.endOffset
                && blockSize == other.blockSize
                && Objects.equals(name, other.name)
                && byteOrder == other.byteOrder;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbid, name, startOffset, endOffset, blockSize, byteOrder);
    }
}
