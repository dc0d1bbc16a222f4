package solsara;

/**
 * 11.12 multi-row delete (QMD): KTB, KDO with the row count at +18, field 3 the slot of each row.
 */
public class CursorHandler {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        CommitHandler.parse(codec, rec);
    }

    public static int countRows(RedoRecord rec) {
        return CommitHandler.countRows(rec);
    }

    public static int getRowSlot(ByteOrderCodec codec, RedoRecord rec, int index) {
        return CommitHandler.getRowSlot(codec, rec, index);
    }
}
