/*
 * Tests FileScanner on raw images that OracleImage builds by joining blocks, noise and header
 * pieces, and tests how SegmentBuilder then groups the scanned blocks into per-file batches of
 * candidate copies. The scan helper opens a DataSource2 on the image and runs the scanner with
 * default options and a progress callback that does nothing. It closes the source before the
 * returned ScanResult3 is inspected.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileScannerTest {
    private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;
    private static final ByteOrder BE = ByteOrder.BIG_ENDIAN;

    @TempDir
    Path dir;

    private ScanResult3 scan(Path image) throws IOException {
        try (DataSource2 source = new DataSource2(image.toString(), "img", Map.of())) {
            // Only the returned result is used after the source closes at the end of the try.
            return new FileScanner().scan(source, new ScanOptions(), (id, start, length, family) -> { });
        }
    }

    @Test
    void detectsBlockSizeAndByteOrderAndSkipsTornBlocks() throws IOException {
        byte[] torn = OracleImage.block(6, 4, 8, 77, 4096, LE);
        // Flipping one bit in the last byte of the 4096-byte block must make the scanner skip it,
        // so only three blocks are expected.
        torn[4095] ^= 1;
        Path image = OracleImage.write(dir.resolve("mixed.img"), OracleImage.block(6, 3, 5, 70, 2048, LE),
                OracleImage.noise(512, 4), OracleImage.block(6, 7, 9, 0x1234_5678_9AL, 16384, BE),
                torn, OracleImage.block(2, 1, 300, 90, 32768, LE));

        List<BlockHeader> blocks = scan(image).getBlocks();

        assertEquals(List.of(2048, 16384, 32768), blocks.stream().map(BlockHeader::getBlockSize).toList());
        assertEquals(List.of(LE, BE, LE), blocks.stream().map(BlockHeader::getByteOrder).toList());
        // Offsets add up the pieces: the 2048 block starts at 0 and the 512 noise follows, so the
        // next block starts at 2560. The 16384 block ends at 18944, and the skipped 4096 block
        // puts the last one at 23040.
        assertEquals(List.of(0L, 2560L, 18944L + 4096), blocks.stream().map(BlockHeader::getSourceOffset).toList());
        BlockHeader big = blocks.get(1);
        assertEquals(7, big.getPackedLow());
        assertEquals(9, big.getPackedHigh());
        // The value is wider than 32 bits and must come back whole from the big-endian block.
        assertEquals(0x1234_5678_9AL, big.getLastModified());
        assertTrue(big.isComplete() && big.isConsistent());
    }

    @Test
    void bestCandidateWinsAndNearTiesAreConflicts() throws IOException {
        int bs = 2048;
        byte[] badSum = OracleImage.block(6, 3, 2, 40, bs, LE);
        // One bit flipped at offset 0x10 makes this copy of block 2 differ from the intact copy
        // that comes later in the image.
        badSum[0x10] ^= 1;
        byte[] random = OracleImage.noise(bs, 5);
        // Only the first 0x20 bytes of a block-3 image go over noise before sealing, which gives
        // block 3 a third candidate with a random body.
        System.arraycopy(OracleImage.block(6, 3, 3, 50, bs, LE), 0, random, 0, 0x20);
        Path image = OracleImage.write(dir.resolve("copies.img"), OracleImage.block0(3, bs, LE),
                OracleImage.fileHeader(99, "DB", 3, "DATA", 3, bs, LE), OracleImage.noise(bs, 6),
                badSum, OracleImage.noise(512, 7), OracleImage.block(6, 3, 2, 40, bs, LE),
                OracleImage.noise(512, 8), OracleImage.block(6, 3, 3, 50, bs, LE),
                OracleImage.noise(512, 9), OracleImage.block(6, 3, 3, 51, bs, LE),
                OracleImage.noise(512, 10), OracleImage.seal(random, LE));

        FileBlocks file = new SegmentBuilder().build(scan(image)).getEntries().get(0);

        // For block 2 the intact copy scores 55 above the altered one, and the batch is OK and not
        // enabled.
        Batch two = file.getBlocks().get(2L);
        assertEquals("OK", two.getRoot().getStatus());
        assertFalse(two.isEnabled());
        assertEquals(55, two.getItems().get(0).getScore() - two.getItems().get(1).getScore());
        // Block 3 has three candidates, and the sealed-noise one scores exactly 40 below the
        // second; one block in the file counts as corrupt.
        Batch three = file.getBlocks().get(3L);
        assertTrue(three.isEnabled());
        assertEquals(3, three.getItems().size());
        assertEquals(three.getItems().get(1).getScore() - 40, three.getItems().get(2).getScore());
        assertEquals(1, file.countCorrupt());
    }
}
