/*
 * Reads field 0x1A0201 as a value block, 0x1A0202 as a key block and 0x1A0203 as a tail block,
 * always in that order. Field 0x1A0204 is optional and, when present, is read as a second tail
 * block.
 */
package solsara;

public class FieldGroupParser extends BaseFieldParser {

    public static void parseFieldGroup(ByteOrderCodec order, RedoRecord rec) {
        int[] fieldNum = new int[]{0};
        int[] pos = new int[]{0};
        int[] len = new int[]{0};

        RedoRecord.locateField(order, rec, fieldNum, pos, len, 0x1A0201);
        readValueBlock(order, rec, pos[0], len[0]);
        RedoRecord.locateField(order, rec, fieldNum, pos, len, 0x1A0202);
        readKeyBlock(order, rec, pos[0], len[0]);
        RedoRecord.locateField(order, rec, fieldNum, pos, len, 0x1A0203);
        readTailBlock(order, rec, pos[0], len[0]);
        if (!RedoRecord.hasField(order, rec, fieldNum, pos, len, 0x1A0204)) {
            return;
        }
        readTailBlock(order, rec, pos[0], len[0]);
    }
}
