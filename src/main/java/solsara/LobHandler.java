package solsara;

/**
 * 11.6 overwrite row piece (ORP): laid out like an insert row piece.
 */
public class LobHandler {

    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        IndexHandler.parse(codec, rec);
    }
}
