/*
 * Feeds rows built by SyntheticBlocks to RowParser.parseRow and collects the hex string the
 * callback receives for each column. The tests cover one-byte and 0xFE-prefixed lengths, null
 * columns, a row cut short by the end limit, and the four-byte header of a cluster member row. The
 * parser reads from the start offset and stops at the end offset, both given as arguments.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RowParserTest {

    @Test
    void shortLongAndNullLengths() {
        byte[] longValue = new byte[300];
        for (int i = 0; i < longValue.length; i++) {
            longValue[i] = (byte) ('a' + i % 26);
        }
        // Columns are "abc", a null, a 300-byte value too long for a one-byte length, and the
        // number 7.
        byte[] row = SyntheticBlocks.row(SyntheticBlocks.text("abc"), null, longValue, SyntheticBlocks.number(7));
        ByteBuffer block = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // The row starts at offset 100, so parsing must begin at the given start, not at buffer
        // position 0.
        block.position(100);
        block.put(row);

        List<String> values = new ArrayList<>();
        RowParser.RowResult result = new RowParser().parseRow(block, 100, 1024,
            (column, rowIndex, hex, length) -> values.add(hex), 0, 0);

        assertEquals(4, result.columnCount);
        assertEquals("616263", values.get(0));
        assertNull(values.get(1));
        // A 0xFE marker is followed by two length bytes; the value starts after them.
        assertArrayEquals(longValue, HexUtil.hexString2Bytes(values.get(2)));
        // The number 7 arrives as the bytes C1 08.
        assertEquals("C108", values.get(3));

        // Length 0 is an empty (null) value; a value running past the block end is counted but not sent.
        block.position(0);
        block.put(SyntheticBlocks.row(new byte[0], SyntheticBlocks.text("abc"), SyntheticBlocks.text("xyz")));
        values.clear();
        // The end of 11 covers the 3-byte row header, 1 length byte for the empty column and 4
        // bytes for "abc", plus 3 bytes of "xyz", whose length byte and data need 4.
        result = new RowParser().parseRow(block, 0, 3 + 1 + 4 + 3, (column, rowIndex, hex, length) -> values.add(hex), 0, 0);
        assertEquals(3, result.columnCount);
        // The empty column reports null, and "xyz", cut short by the end limit, gets no callback.
        assertEquals(Arrays.asList(null, "616263"), values);
    }

    @Test
    void clusterMemberRowHasFourByteHeader() {
        byte[] plain = SyntheticBlocks.row(SyntheticBlocks.text("abc"), SyntheticBlocks.number(7));
        // Flags 0x6C (cluster member, head, first, last): the cluster key index sits at offset 3.
        ByteBuffer block = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // Puts the cluster flag byte in place of the plain one, keeps header bytes 1-2, inserts a
        // zero key index at offset 3, then copies the columns.
        block.put((byte) 0x6C).put(plain, 1, 2).put((byte) 0).put(plain, 3, plain.length - 3);

        List<String> values = new ArrayList<>();
        RowParser.RowResult result = new RowParser().parseRow(block, 0, 1024,
            (column, rowIndex, hex, length) -> values.add(hex), 0, 0);

        // The extra header byte is skipped, so the columns parse as they did in the plain row.
        assertEquals(2, result.columnCount);
        assertEquals(Arrays.asList("616263", "C108"), values);
    }
}
