/*
 * Reads the sample log from RedoLogWriter through DumpFileReader and RedoLogParser. The first test
 * checks block headers: block number, sequence, checksum, and an all-zero block. The second
 * records each change vector the parser reports, with its opcode, raw op, change number, SCN
 * offset and start block, including a record that crosses from block 4 into block 5. open() must
 * read the header before any block is read, and each test closes the reader through
 * try-with-resources.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RedoLogParserTest {

    @TempDir
    Path dir;

    /**
     * Writes a fresh sample log into the temp dir, opens it and reads its header, so blocks can be
     * read right away.
     */
    private DumpFileReader open() throws Exception {
        Path log = dir.resolve("t.log");
        RedoLogWriter.sample().write(log);
        DumpFileReader reader = new DumpFileReader();
        reader.open(log.toString());
        reader.readHeader();
        return reader;
    }

    @Test
    void blockHeaderChecksAndBlockNumberAndSequence() throws Exception {
        try (DumpFileReader reader = open()) {
            // Block 2 is the first block holding redo records.
            byte[] block = reader.readBlock(2);
            assertTrue(reader.parseBlockHeader(block, 2).isValid());
            RedoBlock redoBlock = new RedoBlock(block, 512, reader.getByteReader());
            assertTrue(redoBlock.checksumMatches());
            // The sequence comes from offset 8 of the block, where the writer puts SEQUENCE 7.
            assertEquals(RedoLogWriter.SEQUENCE, redoBlock.getSequence().getValue());

            // The same bytes checked against block number 3 give a mismatch message naming both
            // numbers.
            assertEquals("Block number mismatch: expected 3, found 2", reader.parseBlockHeader(block, 3).getMessage());
            // Flipping one bit breaks the checksum the writer stored at offset 14, so both the
            // header check and checksumMatches fail.
            block[100] ^= 0x01;
            assertFalse(reader.parseBlockHeader(block, 2).isValid());
            assertFalse(new RedoBlock(block, 512, reader.getByteReader()).checksumMatches());
            // An all-zero block is reported as empty, not as a failed check.
            assertTrue(reader.parseBlockHeader(new byte[512], 9).isEmpty());
        }
    }

    @Test
    void opcodesScnsAndARecordSpanningTwoBlocks() throws Exception {
        try (DumpFileReader reader = open()) {
            ByteOrderCodec codec = reader.getByteReader();
            RedoLogParser parser = new RedoLogParser(codec, reader);
            List<String> seen = new ArrayList<>();
            byte[][] lastColumn = new byte[1][];
            parser.setListener((record, member, previous) -> {
                // Each entry reads opcode (layer times 256 plus op, in hex), raw op, the vector's
                // 1-based position in its record, SCN minus FIRST_SCN, and the block in which the
                // record starts.
                seen.add(String.format("%04X/%d/%d@%d.%d", record.opCode, record.rawOpCode, record.changeNumber,
                    record.scn.getValue() - RedoLogWriter.FIRST_SCN, member.block));
                // 0x0B02 is layer 11, op 2, the insert vector.
                if (record.opCode == 0x0B02) {
                    int[] cursor = {0};
                    int[] pos = {0};
                    int[] len = {0};
                    // hasField moves through the record's fields using the one-element arrays as
                    // in/out cursor, offset and length; each pass overwrites lastColumn, so it
                    // ends as the last field of the last insert, the 400-byte column.
                    while (RedoRecord.hasField(codec, record, cursor, pos, len, 90100)) {
                        lastColumn[0] = Arrays.copyOfRange(record.payload, pos[0], pos[0] + len[0]);
                    }
                }
            });
            RedoLogParser.ParseStats stats = parser.parse();

            // Change numbers restart at 1 in each record; the records start in blocks 2, 2, 3, 3
            // and 4, so the record at offset 4 begins in block 4.
            assertEquals(List.of("0502/2/1@0.2", "0501/1/2@0.2", "0B02/2/3@0.2", "0501/1/1@1.2", "0B05/5/2@1.2",
                "0501/1/1@2.3", "0B03/3/2@2.3", "0504/4/1@3.3", "0502/2/1@4.4", "0501/1/2@4.4", "0B02/2/3@4.4"), seen);
            assertEquals(0, stats.errorCount);
            assertEquals(1, stats.lwnCount);
            // The record that begins in block 4 runs into block 5, yet only four blocks are
            // counted as processed.
            assertEquals(4, stats.blocksProcessed, "the last record starts in block 4 and continues into block 5");
            byte[] expected = new byte[400];
            Arrays.fill(expected, (byte) 'X');
            assertArrayEquals(expected, lastColumn[0]);
        }
    }
}
