package solsara;

/**
 * 11.3 delete row piece (DRP): KTB, then KDO with the slot at +16.
 */
public class DeleteParser {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        int pos = TableHandler.kdo(codec, rec, new int[]{0});
        if (rec.kdoLength >= 18) {
            rec.slot = codec.readUShort(rec.payload, pos + 16);
        }
    }
}
