package solsara;

/**
 * 5.4 transaction end (ktucm): field 1 holds slot @0, sqn @4 and the flags @16 (0x04 = rolled
 * back). The commit SCN is the record's SCN.
 */
public class CommitRecordParser {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        int[] pos = {0};
        int[] len = {0};
        RedoRecord.locateField(codec, rec, new int[]{0}, pos, len, 0x050401);
        if (len[0] < 17) {
            throw new RedoException(50061, "too short field 5.4.1: " + len[0]);
        }
        rec.xid = new Xid(rec.columnCount, codec.readUShort(rec.payload, pos[0]), codec.readUInt32(rec.payload, pos[0] + 4));
        rec.commitScn = rec.scn;
    }

    public static boolean isRollback(RedoRecord rec) {
        int flg = rec.dataOffset + 16;
        return rec.opCode == 0x0504 && rec.payload != null && flg < rec.payload.length
            && (rec.payload[flg] & 0x04) != 0;
    }
}
