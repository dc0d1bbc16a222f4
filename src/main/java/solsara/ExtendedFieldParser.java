/*
 * Reads fields 0x1A0601 through 0x1A0605 in order using the block readers of BaseFieldParser. The
 * first two fields are required, with minimum lengths of 12 and 32 bytes, and each short one
 * throws RedoException 50061. Field 0x1A0604 is optional. When the low byte of opCode is 6, field
 * 0x1A0604 is read as an extra block and field 0x1A0605, if present, as a tail block; otherwise
 * field 0x1A0604 itself is read as a tail block.
 */
package solsara;

public class ExtendedFieldParser extends BaseFieldParser {

    public static void parseExtendedFields(ByteOrderCodec order, RedoRecord rec) {
        int[] fieldNum = new int[]{0};
        int[] pos = new int[]{0};
        int[] len = new int[]{0};

        RedoRecord.locateField(order, rec, fieldNum, pos, len, 0x1A0601);
        if (len[0] < 12) {
            throw new RedoException(50061, "too short field 26.6.1: " + len[0]);
        }
        readKeyBlock(order, rec, pos[0], len[0]);
        RedoRecord.locateField(order, rec, fieldNum, pos, len, 0x1A0602);
        if (len[0] < 32) {
            throw new RedoException(50061, "too short field 26.6.2: " + len[0]);
        }
        // Offset 24 plus 4 bytes fits inside the 32-byte minimum checked above.
        rec.extraCount = (int) order.readUInt32(rec.payload, pos[0] + 24);
        readTailBlock(order, rec, pos[0], len[0]);

        RedoRecord.locateField(order, rec, fieldNum, pos, len, 0x1A0603);
        readTailBlock(order, rec, pos[0], len[0]);

        if (!RedoRecord.hasField(order, rec, fieldNum, pos, len, 0x1A0604)) {
            return;
        }

        // Example: opCode 0x1A06 has low byte 6 and takes this branch; opCode 0x1A05 reads field
        // 0x1A0604 directly as a tail block.
        if ((rec.opCode & 0xFF) == 6) {
            readExtraBlock(order, rec, pos[0], len[0]);
            if (!RedoRecord.hasField(order, rec, fieldNum, pos, len, 0x1A0605)) {
                return;
            }
        }
        readTailBlock(order, rec, pos[0], len[0]);
    }
}
