/*
 * Exercises SegmentScanner and SegmentParser on hand-built blocks. The first test writes a
 * datafile with two segments through SyntheticBlocks, along with a SEG.dat naming their header
 * blocks. It runs the scanner and checks the report's UNLOAD statement and its handling of an
 * empty segment. The second test feeds raw MSSM and ASSM header blocks straight to SegmentParser,
 * then checks the parsed extent entries and how parseSegLine treats good and bad lines.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solsara.SyntheticBlocks.date;
import static solsara.SyntheticBlocks.number;
import static solsara.SyntheticBlocks.row;
import static solsara.SyntheticBlocks.text;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SegmentScannerTest {

    @Test
    void segFileGivesOneUnloadStatementPerTable(@TempDir Path dir) throws Exception {
        // The arguments are the relative file number 5 and tablespace 4, matching the
        // settings(datafile, 4, 5) call below.
        SyntheticBlocks blocks = new SyntheticBlocks(5, 4);
        // Blocks 0 and 1 already exist, so this header lands at block 2 with its data block at 3.
        // The returned number is written into SEG.dat.
        int table = blocks.segment(77,
            row(number(1), text("alpha"), date(2024, 1, 15, 10, 20, 30)),
            row(number(2), text("beta"), date(2023, 12, 31, 23, 59, 59)),
            row(number(300), null, date(1999, 6, 1, 0, 0, 0)));
        // A segment with no rows still gets a header and an empty data block; its header is block
        // 4.
        int empty = blocks.segment(78);
        Path datafile = dir.resolve("users01.dbf");
        blocks.write(datafile);
        // One line per segment header, as RecoveryRecordWriter writes SEG.dat.
        Files.writeString(dir.resolve("SEG.dat"), "\"77\" \"4\" \"5\" \"" + table + "\"\r\n"
            + "\"78\" \"4\" \"5\" \"" + empty + "\"\r\n");
        Path out = dir.resolve("out");
        RebuildRequest request = new RebuildRequest(List.of(SyntheticBlocks.settings(datafile, 4, 5)),
            dir.toString(), null, out.toString());

        // Both SEG.dat lines count, including the segment that has no rows.
        assertEquals(2, new SegmentScanner(request).scanSegFile());

        String report = Files.readString(out.resolve(RecordWriter.REPORT_NAME));
        // Columns are named by position, and their types follow the value bytes of the rows. The
        // NULL in the third row's second column does not stop COL2 from being VARCHAR.
        assertTrue(report.contains("UNLOAD TABLE OBJNO77 ( COL1 NUMBER, COL2 VARCHAR, COL3 DATE ) "
            + "STORAGE ( SEGOBJNO 77 TABLESPACE 4 FILE 5 BLOCK " + table + " );"), report);
        // The empty segment is mentioned by its data object id but gets no UNLOAD statement.
        assertTrue(report.contains("data object id 78"), report);
        assertFalse(report.contains("OBJNO78"), report);
        assertTrue(report.contains("No rows found in this table"), report);

        Path none = dir.resolve("none");
        RebuildRequest noSegments = new RebuildRequest(List.of(), dir.toString(), null, none.toString());
        // With no records the scanner returns 0 and does not create the output directory.
        assertEquals(0, new SegmentScanner(noSegments).scanRecords(List.of()));
        assertFalse(Files.exists(none));
    }

    @Test
    void segmentHeaderAndSegLineLayouts() {
        ByteBuffer mssm = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        // Type byte 0x10 at offset 0, an entry count of 2 at 92 and the value 77 at 100; each
        // extent entry is an address followed by a length.
        mssm.put(0, (byte) 0x10).putInt(92, 2).putInt(100, 77);
        // Each address packs a file number above bit 22 with a block below it: (5 << 22) | 130 is
        // file 5, block 130.
        mssm.putInt(108, (5 << 22) | 130).putInt(112, 8).putInt(116, (6 << 22) | 9).putInt(120, 16);
        SegmentParser.ParseResult r = new SegmentParser().parse(mssm, false);
        assertTrue(r.valid);
        assertEquals(77, r.dataOffset);
        assertEquals(2, r.entries.size());
        // The parsed Record fields carry the extent data: state holds the file part of the
        // address, length the block part, and timestamp the extent length.
        assertEquals(6, r.entries.get(1).state);
        assertEquals(9, r.entries.get(1).length);
        assertEquals(16, r.entries.get(1).timestamp);

        // Bigfile (rfile 1024): the whole address is the block number.
        SegmentParser bigFile = new SegmentParser();
        // With strict names set, the file number reads as 1024 and the whole packed address is
        // kept as the block.
        bigFile.setStrictNames(true);
        Record big = bigFile.parse(mssm, false).entries.get(0);
        assertEquals(1024, big.state);
        assertEquals((5L << 22) | 130, big.length);

        ByteBuffer assm = ByteBuffer.allocate(8192).order(ByteOrder.BIG_ENDIAN);
        // An ASSM header (type 0x23) read big-endian: its count, value and first entry sit at 264,
        // 272 and 280/284 instead of the MSSM offsets.
        assm.put(0, (byte) 0x23).putInt(264, 1).putInt(272, 88).putInt(280, (4 << 22) | 12).putInt(284, 8);
        r = new SegmentParser().parse(assm, true);
        assertEquals("ASSM", r.signature);
        assertEquals(88, r.dataOffset);
        // Tags are read byte-reversed, so a big-endian address decodes to other numbers.
        assertEquals(1, r.entries.size());
        assertEquals(8, r.entries.get(0).timestamp);

        // An all-zero block has no known type byte, so it is rejected.
        assertFalse(new SegmentParser().parse(ByteBuffer.allocate(8192), false).valid);

        // A SEG.dat line needs four quoted fields, and the fourth is the header's start block.
        SegmentScanner.Segment s = SegmentScanner.parseSegLine("\"12\" \"4\" \"5\" \"130\"");
        assertEquals(130, s.startBlock);
        assertNull(SegmentScanner.parseSegLine("\"12\" \"4\" \"5\""));
        // A non-numeric block field makes the line unusable, just as a missing field does.
        assertNull(SegmentScanner.parseSegLine("\"12\" \"4\" \"5\" \"x\""));
    }
}
