package solsara;

/**
 * 11.11 multi-row insert (QMI): KTB, KDO with the row count at +18, field 3 the slot of each row
 * (u16 each), then the rows' data.
 */
public class CommitHandler {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        int[] cursor = {0};
        int pos = TableHandler.kdo(codec, rec, cursor);
        if (rec.kdoLength >= 19) {
            rec.rowCount = rec.payload[pos + 18] & 0xFF;
        }
        int[] slots = {0};
        int[] len = {0};
        if (RedoRecord.hasField(codec, rec, cursor, slots, len, 0x0B0B03) && rec.rowCount > 0) {
            rec.slot = codec.readUShort(rec.payload, slots[0]);
        }
        TableHandler.rowData(codec, rec, cursor);
    }

    public static int countRows(RedoRecord rec) {
        return rec.rowCount;
    }

    /** Slot of row index (0-based) from the slot list; -1 when it cannot be read. */
    public static int getRowSlot(ByteOrderCodec codec, RedoRecord rec, int index) {
        int[] cursor = {2};
        int[] pos = {0};
        int[] len = {0};
        try {
            if (index < 0 || index >= rec.rowCount
                    || !RedoRecord.hasField(codec, rec, cursor, pos, len, 0x0B0B03) || 2 * index + 2 > len[0]) {
                return -1;
            }
        } catch (RedoException e) {
            return -1;
        }
        return codec.readUShort(rec.payload, pos[0] + 2 * index);
    }
}
