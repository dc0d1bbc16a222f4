package solsara;

/**
 * 11.2 insert row piece (IRP): KTB, KDO with the row header (fb, lb, cc, slot), then one field per
 * column.
 */
public class IndexHandler {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        int[] cursor = {0};
        rowPiece(codec, rec, cursor, TableHandler.kdo(codec, rec, cursor));
    }

    /** Row header of an IRP/ORP: column count at +18, slot at +42; the columns follow. */
    static void rowPiece(ByteOrderCodec codec, RedoRecord rec, int[] cursor, int pos) {
        if (rec.kdoLength >= 48) {
            rec.columnCount = rec.payload[pos + 18] & 0xFF;
            rec.slot = codec.readUShort(rec.payload, pos + 42);
        }
        TableHandler.rowData(codec, rec, cursor);
    }
}
