/*
 * Parses one block held in a ByteBuffer. It checks the type bytes, computes where the record table
 * and its pointer and slot arrays sit, then walks the records listed under one index entry and
 * hands each column's bytes to an UnloadTableBuilder. parse must run first: it stores the buffer
 * and block size, and readSubtableHeader fills the layout fields the helpers read. Each call
 * overwrites these fields, so an instance handles one block at a time. A ParseResult reports how
 * far the checks got.
 */
package solsara;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SubtableReader {
    private static final int BIT_16 = 16;
    private static final int BIT_128 = 128;
    private static final int BIT_64 = 64;
    private static final int BIT_32 = 32;
    private static final int BIT_8 = 8;
    private static final int BIT_4 = 4;
    private static final int BIT_1 = 1;
    private static final int BIT_2 = 2;
    private final RebuildRequest config;
    private ByteBuffer buffer;
    private int blockSize;
    private String format;
    private int subtableCount;
    private int tableStart;
    private int recordCount;
    private int firstIndex;
    private int pointerBase;
    private int dataBase;

    public SubtableReader(RebuildRequest config) {
        this.config = config;
    }

    public ParseResult parse(ByteBuffer buffer, int blockSize, UnloadTableBuilder builder, int entryCount, long offset) {
        ParseResult result = new ParseResult();
        this.buffer = buffer;
        this.blockSize = blockSize;
        // Every multi-byte read below follows this order, so a config with the wrong endianness
        // misreads each offset and count.
        buffer.order(config.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        int headerType = buffer.get(0) & 255;
        if (headerType != 6) {
            return result;
        } else {
            result.magicValid = true;
        }

        // Type 2 is only flagged as compact and is not walked; any type other than 1 or 2 leaves
        // just magicValid set.
        int subtableType = buffer.get(20) & 255;
        if (subtableType == 2) {
            result.compact = true;
            return result;
        } else if (subtableType != 1) {
            return result;
        }

        readSubtableHeader();
        result.entryCount = recordCount;

        // Unsigned 32-bit offset. Zero marks the block unusable, and a positive expected offset
        // must match it exactly; result.offset is filled in either way.
        long firstOffset = getUnsignedInt(24);
        if (firstOffset == 0)
            return result;
        result.offset = firstOffset;
        if (offset > 0 && firstOffset != offset)
            return result;

        result.valid = true;

        // entryCount selects which index entry to read, so it must be below the block's record
        // count or nothing is read.
        if (entryCount < recordCount) {
            readIndexEntries(entryCount, builder);
        }
        return result;
    }

    private void readSubtableHeader() {
        if ((buffer.get(38) & 255) > BIT_16) {
            format = "ASSM";
        } else {
            format = "MSSM";
        }

        if (!config.isBigEndian()) {
            subtableCount = buffer.get(36) & 255;
        } else {
            subtableCount = buffer.get(37) & 255;
        }
        if (subtableCount < 0)
            subtableCount = 0;
        if (subtableCount > 255)
            subtableCount = 255;

        int headerExtra = format.equals("ASSM") ? 8 : 0;
        // Example: 2 subtables in the ASSM layout give 44 + 48 + 8 = 100; with 3 records,
        // pointerBase is 114 and dataBase is 114 + 12 = 126.
        tableStart = 44 + subtableCount * 24 + headerExtra;
        recordCount = buffer.get(tableStart + 1) & 255;
        firstIndex = getUB2(tableStart + 2);
        pointerBase = tableStart + 14;
        dataBase = pointerBase + 4 * recordCount;
    }

    private void readIndexEntries(int entryCount, UnloadTableBuilder builder) {
        // Each index entry is 4 bytes: a starting slot and a slot count, both signed shorts.
        int entryBase = pointerBase + entryCount * 4;
        int id = getSignedShort(entryBase);
        int count = getSignedShort(entryBase + 2);

        // Stops once the builder's error count reaches the configured maximum; readRunData raises
        // that count once per record read.
        for (int i = 0; i < count && builder.getErrorCount() < config.getMaxErrors(); i++) {
            int recordIndex = getSignedShort(dataBase + (id + i) * 2);
            // A slot of 0xFFFF reads as -1 and marks an empty slot, and indexes below firstIndex
            // are skipped too. The rest are relative to tableStart and must land inside the block.
            if (recordIndex != (short) 0xFFFF && recordIndex >= firstIndex) {
                int recordOffset = recordIndex + tableStart;
                if (recordOffset < blockSize) {
                    readRecord(recordOffset, builder);
                }
            }
        }
    }

    private void readRecord(int recordOffset, UnloadTableBuilder builder) {
        int flags = buffer.get(recordOffset) & 255;
        // Records with bit 16 set are skipped unless the config says to skip checks.
        if ((flags & BIT_16) > 0 && !config.isSkipChecks()) {
            return;
        }

        int headerSize = classifyRecord(flags, recordOffset);

        if (headerSize < 0)
            return;

        readRunData(recordOffset, headerSize, builder);
    }

    // Returns the record header size for the given flag byte, or -1 if the record is skipped.
    private int classifyRecord(int flags, int recordOffset) {
        // Tests run in order and the first match wins. A negated hasAllBits is true when any
        // listed bit is clear. Example: flags 0x2C (32, 8, 4) fail the earlier tests for lack of
        // 16 and give 3, while 0x0C (8, 4) reaches the no-32 test and gives 9.
        if ((flags & BIT_128) > 0) return 19;
        if (hasAllBits(flags, BIT_32, BIT_16, BIT_8, BIT_4) && !hasAllBits(flags, BIT_128, BIT_64, BIT_1, BIT_2)) {
            // With 32, 16, 8 and 4 all set, a byte of 60 or 44 at offset 2 drops the record; any
            // other value gives a 3-byte header.
            int keyLen = buffer.get(recordOffset + 2) & 255;
            if(keyLen != 60 && keyLen != 44) return 3;
            return -1;
        }
        if (hasAllBits(flags, BIT_32, BIT_16, BIT_8, BIT_4, BIT_64) && !hasAllBits(flags, BIT_128, BIT_1, BIT_2)) return 4;
        if (hasAllBits(flags, BIT_32, BIT_8, BIT_4) && !hasAllBits(flags, BIT_64, BIT_16)) return 3;
        if (hasAllBits(flags, BIT_64, BIT_32, BIT_8, BIT_4)) return 4;
        if (!hasAllBits(flags, BIT_32) && hasAllBits(flags, BIT_8, BIT_4)) return (flags & BIT_64) > 0 ? 10 : 9;
        if (hasAllBits(flags, BIT_32) && !hasAllBits(flags, BIT_8, BIT_4)) return (flags & BIT_64) > 0 ? 10 : -1;
        if ((flags & BIT_1) > 0 && !hasAllBits(flags, BIT_32)) return (flags & BIT_64) > 0 ? 10 : 9;
        if (hasAllBits(flags, BIT_4) && !hasAllBits(flags, BIT_1, BIT_2, BIT_16, BIT_8, BIT_32, BIT_64, BIT_128)) return 3;
        if (hasAllBits(flags, BIT_2, BIT_4) && !hasAllBits(flags, BIT_64)) return 3;
        if (!hasAllBits(flags, BIT_32) && hasAllBits(flags, BIT_8) && !hasAllBits(flags, BIT_4) && hasAllBits(flags, BIT_64) && !hasAllBits(flags, BIT_1)) return 16;
        if (hasAllBits(flags, BIT_32, BIT_8)) return (flags & BIT_64) > 0 ? 10 : 9;
        if (hasAllBits(flags, BIT_16, BIT_4) && !hasAllBits(flags, BIT_64)) return 3;
        if (hasAllBits(flags, BIT_16) && !hasAllBits(flags, BIT_1, BIT_2, BIT_4, BIT_8, BIT_32, BIT_64, BIT_128)) return -1;
        if (hasAllBits(flags, BIT_8) && !hasAllBits(flags, BIT_1, BIT_2, BIT_4, BIT_16, BIT_32, BIT_64, BIT_128)) return 15;
        if (!hasAllBits(flags, BIT_8, BIT_1, BIT_2, BIT_4, BIT_16, BIT_32, BIT_64, BIT_128)) return 9;
        return 3;
    }

    // True only if every given bit is set in flags.
    private boolean hasAllBits(int flags, int... bits) {
        for (int bit : bits) {
            if ((flags & bit) == 0) return false;
        }
        return true;
    }

    private void readRunData(int recordOffset, int headerSize, UnloadTableBuilder builder) {
        int propertyCount = buffer.get(recordOffset + 2) & 255;
        if (propertyCount == 0 || propertyCount > 255)
            return;

        int keyLength = 0;
        int i = 0;
        for (i = 0; i < propertyCount; i++) {
            // keyLength counts the bytes consumed past the header, so pos is the next column's
            // length byte.
            int pos = recordOffset + headerSize + keyLength;
            if (pos >= blockSize - 1)
                break;

            int length = buffer.get(pos) & 255;
            ColumnInfo column = builder.getColumn(i);

            // 255 marks a null column taking one byte, and 254 introduces a two-byte length. Any
            // other value is itself the length, and a length of 0 adds no value.
            if (length == 255) {
                keyLength++;
                column.addValue(builder.getErrorCount(), (String) null);
            } else if (length == 254) {
                if (pos + 2 >= blockSize)
                    break;
                keyLength++;
                // Example: a 254 marker followed by length 256 puts the data at pos + 3 and
                // advances keyLength by 259.
                int dataLength = getUB2(pos + 1);
                keyLength += 2;
                if (dataLength > 0) {
                    column.setLength(dataLength);
                    column.countValue();
                    // data follows the marker byte and the two length bytes
                    int start = pos + 3;
                    // start can equal blockSize here, so the clamp to 0 keeps the length
                    // non-negative. Data past the block is cut off, while keyLength still advances
                    // by the full length.
                    int safeLength = Math.max(0, Math.min(dataLength, blockSize - start));
                    FileSignatureDispatcher.dispatchBufferMatches(buffer, start, safeLength, column);
                    column.addValue(builder.getErrorCount(), buffer, start, safeLength);
                    keyLength += dataLength;
                }
            } else {
                keyLength++;
                if (length > 0) {
                    column.setLength(length);
                    column.countValue();
                    int start = pos + 1;
                    int safeLength = Math.min(length, blockSize - start);
                    FileSignatureDispatcher.dispatchBufferMatches(buffer, start, safeLength, column);
                    column.addValue(builder.getErrorCount(), buffer, start, safeLength);
                    keyLength += length;
                }
            }
        }

        // Counts one per record that reached at least one column; readIndexEntries compares this
        // counter with the maximum.
        if (i > 0) {
            builder.incrementErrors();
        }
    }

    private int getUB2(int pos) {
        return buffer.getShort(pos) & 65535;
    }

    private int getSignedShort(int pos) {
        return buffer.getShort(pos);
    }

    private long getUnsignedInt(int pos) {
        return buffer.getInt(pos) & 4294967295L;
    }

    /**
     * Fields are set in the order the checks pass. valid is true only when the type bytes match,
     * the first offset is nonzero and any expected offset agrees.
     */
    public static class ParseResult {
        public boolean magicValid = false;
        public boolean compact = false;
        public int entryCount = 0;
        public long offset = 0;
        public boolean valid = false;
    }
}
