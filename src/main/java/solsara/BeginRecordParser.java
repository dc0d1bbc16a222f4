package solsara;

/**
 * 5.2 transaction start (ktudh): field 1 holds slot @0, sqn @4 and the parent xid @24; the undo
 * segment number comes from the vector's class, which the parser keeps in columnCount.
 */
public class BeginRecordParser {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        int[] pos = {0};
        int[] len = {0};
        RedoRecord.locateField(codec, rec, new int[]{0}, pos, len, 0x050201);
        if (len[0] < 8) {
            throw new RedoException(50061, "too short field 5.2.1: " + len[0]);
        }
        rec.xid = new Xid(rec.columnCount, codec.readUShort(rec.payload, pos[0]), codec.readUInt32(rec.payload, pos[0] + 4));
        if (len[0] >= 32) {
            rec.parentXid = new Xid(codec.readUShort(rec.payload, pos[0] + 24), codec.readUShort(rec.payload, pos[0] + 26),
                codec.readUInt32(rec.payload, pos[0] + 28));
        }
    }

    public static boolean isBegin(RedoRecord rec) {
        return rec.opCode == 0x0502 && rec.xid != null;
    }
}
