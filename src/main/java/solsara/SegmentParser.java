/*
 * Reads a segment header from a byte buffer: the first byte picks one of two layouts, and each
 * layout fixes where a data offset, an entry count and a table of 8-byte entries sit. parse sets
 * the byte order and dispatches on that byte. Both layout methods then hand off to readEntries,
 * which turns each table slot into a Record using readTag and HexUtil. The strictNames flag, if
 * set before parse, is passed to HexUtil for every entry.
 */
package solsara;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure-Java parser for MSSM and ASSM segment headers.
 */
public class SegmentParser {

    private static final int mssmCountOffset = 0x5c;
    private static final int mssmTableOffset = 0x6c;
    private static final int mssmDataOffset = 0x64;

    private static final int assmCountOffset = 0x108;
    private static final int assmTableOffset = 0x118;
    private static final int assmDataOffset = 0x110;

    private static final int entrySize = 8;

    private boolean strictNames = false;

    public void setStrictNames(boolean strictNames) {
        this.strictNames = strictNames;
    }

    public static class ParseResult {
        public String signature;          // "MSSM" or "ASSM"
        public long dataOffset;
        public List<Record> entries = new ArrayList<Record>();
        public boolean valid = false;
        public String errorMessage;
    }

    public ParseResult parse(ByteBuffer buffer, boolean bigEndian) {
        ParseResult result = new ParseResult();
        // Anything shorter than 0x12c bytes is rejected up front, so the ASSM count, data offset
        // and first table slot (ending at 0x120) are always in range.
        if (buffer == null || buffer.limit() < 0x12c) {
            result.errorMessage = "Invalid buffer";
            return result;
        }

        // This changes the caller's buffer, and the order stays set after return; every getInt
        // below depends on it.
        buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        int headerType = buffer.get(0) & 0xff;
        switch (headerType) {
            case 0x10:
                result.signature = "MSSM";
                parseMssmHeader(buffer, result);
                break;
            case 0x23:
                result.signature = "ASSM";
                parseAssmHeader(buffer, result);
                break;
            default:
                result.errorMessage = "Unknown segment header type: " + headerType;
                return result;
        }

        // valid is set for either known header type, even when readEntries added no entries.
        result.valid = true;
        return result;
    }

    private void parseMssmHeader(ByteBuffer buffer, ParseResult result) {
        result.dataOffset = readUnsignedInt(buffer, mssmDataOffset);
        // Because of the int cast, a stored count of 0x80000000 or more becomes negative, and the
        // loop then reads nothing.
        int entryCount = (int) readUnsignedInt(buffer, mssmCountOffset);
        readEntries(buffer, result, mssmTableOffset, entryCount);
    }

    private void parseAssmHeader(ByteBuffer buffer, ParseResult result) {
        result.dataOffset = readUnsignedInt(buffer, assmDataOffset);
        int entryCount = (int) readUnsignedInt(buffer, assmCountOffset);
        readEntries(buffer, result, assmTableOffset, entryCount);
    }

    private void readEntries(ByteBuffer buffer, ParseResult result, int tableOffset, int entryCount) {
        int offset = tableOffset;
        // Stops at the buffer's limit, so a count larger than the table can hold yields fewer
        // entries without an error. Reads ignore position.
        for (int i = 0; i < entryCount && offset + entrySize <= buffer.limit(); i++) {
            Record r = new Record();
            String header = readTag(buffer, offset);
            r.state = HexUtil.stateOf(header, strictNames);
            r.length = HexUtil.lengthOf(header, strictNames);
            r.timestamp = readUnsignedInt(buffer, offset + 4);
            result.entries.add(r);
            offset += entrySize;
        }
    }

    private long readUnsignedInt(ByteBuffer buffer, int offset) {
        // The mask keeps the 32-bit value non-negative, so bytes FF FF FF FF give 4294967295
        // rather than -1.
        return buffer.getInt(offset) & 0xFFFFFFFFL;
    }

    /** Reads the 4-byte tag at offset in reversed byte order and converts it via HexUtil.bytesToString. */
    private String readTag(ByteBuffer buffer, int offset) {
        byte[] bytes = new byte[4];
        for (int k = 0; k < bytes.length; k++) {
            // k=0 takes offset+3 and k=3 takes offset, so the bytes come out last-first whatever
            // order the buffer is set to.
            bytes[k] = buffer.get(offset + bytes.length - 1 - k);
        }
        return HexUtil.bytesToString(bytes);
    }

    /**
     * Accepts the same two values that parse dispatches on and headerTypeName names.
     */
    public static boolean isValidHeaderType(int type) {
        return type == 0x10 || type == 0x23;
    }

    public static String headerTypeName(int type) {
        switch (type) {
            case 0x10: return "MSSM";
            case 0x23: return "ASSM";
            default:   return "UNKNOWN";
        }
    }
}
