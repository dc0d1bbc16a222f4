package solsara;

/**
 * Layer 11 change on a temporary segment: only the KDO block address is read.
 */
public class TempHandler {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        TableHandler.kdo(codec, rec, new int[]{0});
    }
}
