package solsara;

import java.util.Arrays;

/**
 * General change-vector decoder, and base of the field parsers of layers 24 and 26. parse runs for
 * every vector the parser reads and may run again on the same record, so it must stay idempotent.
 */
public class BaseFieldParser {

    /**
     * Cuts the vector's own bytes out of the record (payload) and decodes the transaction records
     * (5.1 undo, 5.2 start, 5.4 end: xid and objects), DDL (24.1) and the LOB field groups (26.2,
     * 26.6).
     */
    public static void parse(ByteOrderCodec codec, RedoRecord rec) {
        if (rec.payload == null && rec.blockBytes != null) {
            int end = Math.min(rec.blockBytes.length, rec.offset + rec.size);
            rec.payload = Arrays.copyOfRange(rec.blockBytes, rec.offset, end);
        }
        switch (rec.opCode) {
            case 0x0501:
                DictionaryRecordParser.parse(codec, rec);
                break;
            case 0x0502:
                BeginRecordParser.parse(codec, rec);
                break;
            case 0x0504:
                CommitRecordParser.parse(codec, rec);
                break;
            case 0x1801:
                DdlKeywordParser.parseDdl(codec, rec);
                break;
            case 0x1A02:
                FieldGroupParser.parseFieldGroup(codec, rec);
                break;
            case 0x1A06:
                ExtendedFieldParser.parseExtendedFields(codec, rec);
                break;
            default:
                break;
        }
    }

    /** Records the column fields of a data change: their count and the first one's length. */
    public static void parseFields(ByteOrderCodec codec, RedoRecord rec, int len, int count) {
        rec.vectorCount = count;
        rec.vectorLength = len;
    }

    /** Page number and offset of a LOB value. */
    protected static void readValueBlock(ByteOrderCodec codec, RedoRecord rec, int pos, int len) {
        if (len >= 4) {
            rec.lobPage = (int) codec.readUInt32(rec.payload, pos);
        }
        if (len >= 8) {
            rec.lobOffset = codec.readUInt32(rec.payload, pos + 4);
        }
    }

    /** LOB id: the first ten bytes of the field (fewer when it is shorter). */
    protected static void readKeyBlock(ByteOrderCodec codec, RedoRecord rec, int pos, int len) {
        rec.lobId = Arrays.copyOfRange(rec.payload, pos, pos + Math.min(len, 10));
    }

    /** LOB data: where it starts in payload and how many bytes it has. */
    protected static void readTailBlock(ByteOrderCodec codec, RedoRecord rec, int pos, int len) {
        rec.rawDataOffset = pos;
        rec.lobDataBytes = len;
    }

    /** Extra block of 26.6: the LOB page it writes. */
    protected static void readExtraBlock(ByteOrderCodec codec, RedoRecord rec, int pos, int len) {
        if (len >= 4) {
            rec.lobPage = (int) codec.readUInt32(rec.payload, pos);
        }
    }
}
