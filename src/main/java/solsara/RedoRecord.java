package solsara;

import java.util.Map;

/**
 * One decoded change vector of a redo record. RedoLogParser fills the vector header fields,
 * BaseFieldParser and the layer handlers fill the decoded ones, and listeners read them directly.
 * The parser reuses two instances alternately, so clear() must reset every field.
 */
public class RedoRecord {

    /** Opcode names for statistics and summaries, e.g. "INSERT" for 0x0B02. */
    public static final OpCodeNames OPCODE_NAMES = new OpCodeNames();

    // ===== Vector header (RedoLogParser.parseBlock) =====
    /** 1-based number of the vector within its record. */
    public int changeNumber;
    /** Vector header fields by position: CLS @2, AFN @4, DBA @8, SCN @12, SEQ @20, TYP @21, CON_ID @24, FLG @28. */
    public int cls, afn, dba, seq, conUid, rbl;
    public Uint64Value changeScn;
    /** Raw opcode byte at +21, without its extended flag bit. */
    public int rawOpCode;
    public boolean hasExtendedFlag;
    public short flags;
    public int flagsWord;
    /** Combined (layer << 8) | opcode, e.g. 0x0B02. */
    public int opCode;
    /** Vector size including padded fields. */
    public int size;
    /** SCN and sub-SCN of the redo record (record header). */
    public Uint64Value scn;
    public int subScn;
    public int columnCount;
    /** The whole redo record, and the vector's start inside it. */
    public byte[] blockBytes;
    public int offset;
    /** File position of the vector. */
    public long absoluteOffset;
    public int headerSize, fieldCount, dataOffset;
    /** The vector's own bytes; field positions from locateField index this array. */
    public byte[] payload;
    /** Object numbers carried over from a preceding 5.1 vector (-1 or 0 = none). */
    public int altObjectNumber, altDataObjectNumber;

    // ===== Transaction and undo =====
    public Xid xid, parentXid;
    public long timestamp;
    public Uint64Value commitScn;
    public int pendingCount;
    public int sessionNumber, serialNumber, auditSessionId;
    public Map<String, String> sessionInfo;
    public int redoThread, sequenceNumber;

    // ===== Object and row =====
    public int objectNumber, dataObjectNumber;
    /** Row slot and the row's block address (KDO bdba). */
    public int slot, bdba;
    public int rowCount, kdoLength, kdoOffset;
    public int rowDataOffset, rowDataLength, vectorCount, vectorLength;
    public int suppColumnCount, indexKeyBytes, indexKeyDataBytes;
    public boolean compressed, encrypted;

    // ===== LOB =====
    public byte[] lobId;
    public int lobPage;
    public long lobOffset;
    public int lobDataBytes, rawDataOffset, extraCount;

    // ===== DDL =====
    public String ddlText;
    public int ddlType, layoutKind;
    public boolean ddlValid, extended;

    public void clear() {
        changeNumber = cls = afn = dba = seq = conUid = rbl = rawOpCode = flagsWord = opCode = 0;
        changeScn = scn = commitScn = null;
        hasExtendedFlag = compressed = encrypted = ddlValid = extended = false;
        flags = 0;
        size = subScn = columnCount = offset = headerSize = fieldCount = dataOffset = 0;
        blockBytes = payload = lobId = null;
        absoluteOffset = timestamp = lobOffset = 0;
        altObjectNumber = altDataObjectNumber = -1;
        xid = parentXid = null;
        pendingCount = sessionNumber = serialNumber = auditSessionId = redoThread = sequenceNumber = 0;
        sessionInfo = null;
        objectNumber = dataObjectNumber = slot = bdba = 0;
        rowCount = kdoLength = kdoOffset = rowDataOffset = rowDataLength = vectorCount = vectorLength = 0;
        suppColumnCount = indexKeyBytes = indexKeyDataBytes = 0;
        lobPage = lobDataBytes = rawDataOffset = extraCount = 0;
        ddlText = null;
        ddlType = layoutKind = 0;
    }

    /** End of the KDO part in payload: its start plus its length. */
    public int kdoEnd() {
        return kdoOffset + kdoLength;
    }

    /**
     * Moves the cursor to the next field and returns its position in payload and its length;
     * false when no field is left. A field running past the vector throws RedoException.
     */
    public static boolean hasField(ByteOrderCodec codec, RedoRecord rec, int[] cursor, int[] pos, int[] len, int fieldId) {
        if (cursor[0] >= rec.fieldCount) {
            return false;
        }
        int p = rec.dataOffset;
        for (int i = 1; i <= cursor[0]; i++) {
            p += (codec.readUShort(rec.payload, rec.headerSize + 2 * i) + 3) & ~3;
        }
        cursor[0]++;
        int l = codec.readUShort(rec.payload, rec.headerSize + 2 * cursor[0]);
        if (p + l > rec.size || p + l > rec.payload.length) {
            throw new RedoException(50061, "field " + fieldName(fieldId) + " outside of change vector: " + p + "+" + l);
        }
        pos[0] = p;
        len[0] = l;
        return true;
    }

    /** Like hasField for a mandatory field: a missing field throws RedoException. */
    public static boolean locateField(ByteOrderCodec codec, RedoRecord rec, int[] cursor, int[] pos, int[] len, int fieldId) {
        if (!hasField(codec, rec, cursor, pos, len, fieldId)) {
            throw new RedoException(50061, "field missing: " + fieldName(fieldId));
        }
        return true;
    }

    /** Locates the first field and counts the vector's fields. */
    public static boolean locateFields(ByteOrderCodec codec, RedoRecord rec, int[] pos, int[] len, int[] count, int fieldId) {
        count[0] = rec.fieldCount;
        return hasField(codec, rec, new int[]{0}, pos, len, fieldId);
    }

    // 0x1A0601 names field 26.6.1; decimal ids such as 50101 or 90001 are shown as they are.
    private static String fieldName(int fieldId) {
        return fieldId >= 0x40000 ? (fieldId >> 16) + "." + ((fieldId >> 8) & 0xFF) + "." + (fieldId & 0xFF)
            : String.valueOf(fieldId);
    }

    /** Opcode name lookup through RedoOpcode. */
    public static class OpCodeNames {
        public static String opName(int code) {
            return RedoOpcode.forCode(code).name;
        }

        public String lookup(int code) {
            return opName(code);
        }
    }
}
