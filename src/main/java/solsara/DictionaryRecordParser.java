package solsara;

/**
 * 5.1 undo record: field 1 (ktudb) holds the transaction id (usn @8, slot @10, sqn @12), field 2
 * (ktubu) the object (obj# @0, dataobj# @4). Fields 3 and 4 are the KTB and KDO parts of the undo
 * row operation; the old column values follow.
 */
public class DictionaryRecordParser {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        int[] cursor = {0};
        int[] pos = {0};
        int[] len = {0};
        RedoRecord.locateField(codec, rec, cursor, pos, len, 0x050101);
        if (len[0] < 16) {
            throw new RedoException(50061, "too short field 5.1.1: " + len[0]);
        }
        rec.xid = new Xid(codec.readUShort(rec.payload, pos[0] + 8), codec.readUShort(rec.payload, pos[0] + 10),
            codec.readUInt32(rec.payload, pos[0] + 12));
        if (!RedoRecord.hasField(codec, rec, cursor, pos, len, 0x050102) || len[0] < 8) {
            return;
        }
        rec.objectNumber = (int) codec.readUInt32(rec.payload, pos[0]);
        rec.dataObjectNumber = (int) codec.readUInt32(rec.payload, pos[0] + 4);
        if (!RedoRecord.hasField(codec, rec, cursor, pos, len, 0x050103)
                || !RedoRecord.hasField(codec, rec, cursor, pos, len, 0x050104) || len[0] < 14) {
            return;
        }
        // The undo row operation: IRP (undo of a delete), DRP (of an insert) or URP (of an update).
        rec.kdoOffset = pos[0];
        rec.kdoLength = len[0];
        rec.bdba = (int) codec.readUInt32(rec.payload, pos[0]);
        int op = rec.payload[pos[0] + 10] & 0x1F;
        if (op == 0x02 && len[0] >= 48) {
            rec.columnCount = rec.payload[pos[0] + 18] & 0xFF;
            rec.slot = codec.readUShort(rec.payload, pos[0] + 42);
        } else if (op == 0x03 && len[0] >= 18) {
            rec.slot = codec.readUShort(rec.payload, pos[0] + 16);
        } else if (op == 0x05 && len[0] >= 26) {
            rec.slot = codec.readUShort(rec.payload, pos[0] + 20);
            rec.columnCount = rec.payload[pos[0] + 23] & 0xFF;
        }
        TableHandler.rowData(codec, rec, cursor);
    }
}
