package solsara;

/**
 * Layer 11 row changes on a table block: 11.5 update row piece (URP) and 11.6 overwrite row piece
 * (ORP). Field 1 is the KTB part, field 2 the KDO part; for URP field 3 lists the changed column
 * numbers and the values follow, for ORP the column values follow the KDO part.
 */
public class TableHandler {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        int[] cursor = {0};
        int pos = kdo(codec, rec, cursor);
        if ((rec.opCode & 0xFF) == 0x06) {
            IndexHandler.rowPiece(codec, rec, cursor, pos);
            return;
        }
        if (rec.kdoLength >= 26) {
            rec.slot = codec.readUShort(rec.payload, pos + 20);
            rec.columnCount = rec.payload[pos + 23] & 0xFF;
        }
        rowData(codec, rec, cursor);
    }

    /**
     * Locates KTB and KDO (fields 1 and 2) and reads the KDO block address. Returns the KDO
     * position in payload; the cursor is left on field 2.
     */
    static int kdo(ByteOrderCodec codec, RedoRecord rec, int[] cursor) {
        int[] pos = {0};
        int[] len = {0};
        RedoRecord.locateField(codec, rec, cursor, pos, len, 0x0B0001);
        RedoRecord.locateField(codec, rec, cursor, pos, len, 0x0B0002);
        if (len[0] < 14) {
            throw new RedoException(50061, "too short KDO field: " + len[0]);
        }
        rec.kdoOffset = pos[0];
        rec.kdoLength = len[0];
        rec.bdba = (int) codec.readUInt32(rec.payload, pos[0]);
        return pos[0];
    }

    /** Row data: from the field after the cursor to the end of the vector. */
    static void rowData(ByteOrderCodec codec, RedoRecord rec, int[] cursor) {
        int[] pos = {0};
        int[] len = {0};
        if (RedoRecord.hasField(codec, rec, cursor, pos, len, 0x0B0003)) {
            rec.rowDataOffset = pos[0];
            rec.rowDataLength = rec.size - pos[0];
        }
    }
}
