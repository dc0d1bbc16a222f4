/*
 * Writes a raw image with the blocks of two datafiles among noise, runs SourceCatalog.main on it
 * and checks the rebuilt files and every report of the run. A second test checks that an image
 * with no recognisable block fails before any output is written.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockRebuilderJobTest {
    private static final int BS = 8192;
    private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

    @TempDir
    Path dir;

    @Test
    void rebuildsTwoDatafilesFromAnImage() throws IOException {
        byte[] users2 = OracleImage.block(6, 5, 2, 200, BS, LE);
        byte[] users4 = OracleImage.block(6, 5, 4, 210, BS, LE);
        byte[] tools2 = OracleImage.block(6, 6, 2, 300, BS, LE);
        byte[] tools3 = OracleImage.block(6, 6, 3, 301, BS, LE);
        // Sector-aligned noise in front, block 3 of file 5 lost, an older copy of its block 2 behind.
        Path image = OracleImage.write(dir.resolve("disk.img"), OracleImage.noise(1536, 1),
                OracleImage.block0(4, BS, LE), OracleImage.fileHeader(1234567, "TESTDB", 5, "USERS", 4, BS, LE),
                users2, new byte[BS], users4,
                OracleImage.block0(3, BS, LE), OracleImage.fileHeader(1234567, "TESTDB", 6, "TOOLS", 3, BS, LE),
                tools2, tools3, OracleImage.block(6, 5, 2, 100, BS, LE), OracleImage.noise(1024, 2));
        Path out = dir.resolve("out");

        SourceCatalog.main(new String[] {image.toString(), out.toString()});

        Path run;
        try (Stream<Path> runs = Files.list(out)) {
            // One run has been made, so the first listed entry is its directory.
            run = runs.findFirst().orElseThrow();
        }
        byte[] users = Files.readAllBytes(run.resolve("rebuilt/DBID_1234567_TS_USERS_FILE_5.dbf"));
        byte[] img = Files.readAllBytes(image);
        // USERS is rebuilt with five blocks even though block 3 is lost: the gap is kept as a zero
        // block so block 4 stays at offset 4 * BS.
        assertEquals(5 * BS, users.length);
        // Blocks 0 to 2 match the image bytes from 1536, where block0, the file header and users2
        // lie back to back.
        assertArrayEquals(Arrays.copyOfRange(img, 1536, 1536 + 3 * BS), Arrays.copyOfRange(users, 0, 3 * BS));
        // Block 2 is the copy written first, and conflicts.csv below holds only its header line,
        // so the later copy is not counted as a conflict.
        assertArrayEquals(users2, Arrays.copyOfRange(users, 2 * BS, 3 * BS));
        assertArrayEquals(new byte[BS], Arrays.copyOfRange(users, 3 * BS, 4 * BS));
        assertArrayEquals(users4, Arrays.copyOfRange(users, 4 * BS, 5 * BS));
        byte[] tools = Files.readAllBytes(run.resolve("rebuilt/DBID_1234567_TS_TOOLS_FILE_6.dbf"));
        assertEquals(4 * BS, tools.length);
        assertArrayEquals(tools3, Arrays.copyOfRange(tools, 3 * BS, 4 * BS));

        // health_rate is found over expected blocks: 4 of 5 gives 80.00 for USERS, and 4 of 4
        // gives 100.00 for TOOLS.
        assertEquals(List.of(
                "database,dbid,tablespace,file_no,block_size,expected_blocks,found_blocks,missing_blocks,conflicts,health_rate",
                "TESTDB,1234567,TOOLS,6,8192,4,4,0,0,100.00",
                "TESTDB,1234567,USERS,5,8192,5,4,1,0,80.00"),
                Files.readAllLines(run.resolve("reports/datafiles.csv")));
        // A run of missing blocks is one row with its first and last block, here just block 3.
        assertEquals(List.of("datafile,start_block,end_block,count",
                "TESTDB / DBID 1234567 / 8192 / USERS / file 5,3,3,1"),
                Files.readAllLines(run.resolve("reports/missing-blocks.csv")));
        assertEquals(1, Files.readAllLines(run.resolve("reports/conflicts.csv")).size());
        String manifest = Files.readString(run.resolve("manifests/rebuild-manifest.json"));
        // The manifest counts the two datafiles and the one missing block.
        assertTrue(manifest.contains("\"datafile_count\": 2") && manifest.contains("\"missing_blocks\": 1"));
        assertTrue(Files.readString(run.resolve("reports/rebuild-report.html")).contains("<td>80.00%</td>"));
    }

    @Test
    void imageWithoutOracleBlocksEndsInScanError() throws IOException {
        // 256 KiB of noise with no block layout in it.
        Path image = OracleImage.write(dir.resolve("empty.img"), OracleImage.noise(256 * 1024, 3));
        Path out = dir.resolve("out");

        IOException e = assertThrows(IOException.class,
                () -> SourceCatalog.main(new String[] {image.toString(), out.toString()}));

        assertEquals("No Oracle blocks found in " + image + ".", e.getMessage());
        // The scan fails before the output directory is created, so a failed run leaves nothing
        // behind.
        assertTrue(Files.notExists(out));
    }
}
