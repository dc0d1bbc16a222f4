package solsara;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LOB locators resolved by LobExtractor against a synthetic LOB datafile (LobBlocks). */
class LobExtractorTest {
    @TempDir
    static Path dir;
    static final String A = "leftmost leaf";
    static final String B = "found through the branch key";
    static final byte[] C = new byte[300];
    static final String IN_ROW = "kept in the row: ünïcode";
    static long savedObj;
    static java.util.ArrayList savedFiles;
    static String savedKey;

    @BeforeAll
    static void write() throws Exception {
        for (int i = 0; i < C.length; i++) {
            C[i] = (byte) i;
        }
        savedFiles = AppConfig.dataFiles;
        savedKey = AppConfig.sqlitePath;
        LobBlocks.write(dir, utf16(A), utf16(B), C,
            SyntheticBlocks.row(SyntheticBlocks.number(1), LobBlocks.locator(2, LobBlocks.ID_A, LobBlocks.inRow(utf16(IN_ROW))),
                LobBlocks.locator(1, LobBlocks.ID_C, LobBlocks.dbaArrayOfC(C.length))),
            SyntheticBlocks.row(SyntheticBlocks.number(2), LobBlocks.locator(2, LobBlocks.ID_B, null), null));
        savedObj = AppConfig.currentLobObjectId;
        // the object being unloaded, as TableUnloader sets it
        AppConfig.currentLobObjectId = LobBlocks.TABLE_OBJ;
    }

    @AfterAll
    static void restore() {
        AppConfig.currentLobObjectId = savedObj;
        AppConfig.dataFiles = savedFiles;
        AppConfig.sqlitePath = savedKey;
    }

    @Test
    void unloadingATableBlockWritesTheLobContents() throws Exception {
        ByteBuffer block = ByteBuffer.allocate(LobBlocks.BLOCK_SIZE);
        try (FileChannel ch = FileChannel.open(Path.of(((FileSettings) AppConfig.dataFiles.get(0)).name))) {
            ch.read(block, 9L * LobBlocks.BLOCK_SIZE);
        }
        ColumnTemplate t = new ColumnTemplate("scott", "docs");
        t.addSection("docs", List.of("ID", "DOC", "PIC"), List.of("number", "clob", "blob"));
        Path csv = dir.resolve("scott.docs.dat");
        CsvWriter2 out = new CsvWriter2();
        out.open(csv.toString());
        out.setEnabled(true);
        BlockParser p = BlockParser.createInstance(AppConfig.dbVersion);
        p.openBuffer(block, false);
        p.setColumnTemplate(t);
        p.setOutput(out);
        p.setTargetBlock(LobBlocks.TABLE_OBJ);
        p.parse();
        out.close();
        List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
        assertEquals(2, lines.size(), lines.toString());
        // in-row CLOB, BLOB in a LOB block (DBA array), CLOB through the LOB index
        String[] first = lines.get(0).split(",");
        assertEquals("\"" + IN_ROW + "\"", first[1]);
        assertArrayEquals(C, HexUtil.hexString2Bytes(first[2].replace("\"", "")));
        assertEquals("\"" + B + "\"", lines.get(1).split(",")[1]);
    }

    static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16BE);
    }

    private static String locatorHex(int type, byte[] id, byte[] inode) {
        return LobBlocks.hex(LobBlocks.locator(type, id, inode));
    }

    @Test
    void locatorSplitInRowOutOfRowAndIncomplete() throws Exception {
        LobExtractor x = new LobExtractor();
        x.readBlockIndexes(new int[] {113});
        // the 1-based LOB column, as BlockParser and OracleTableWriter set it per value
        AppConfig.currentLobColumnNo = 1;
        assertEquals("in row", x.extractLobValue(locatorHex(2, LobBlocks.ID_A, LobBlocks.inRow(utf16("in row"))), false));
        // out of row: the DBA array of the inode leads to LOB block 8, whose LOB id and page are checked
        assertEquals(LobBlocks.hex(C), x.extractLobValue(locatorHex(1, LobBlocks.ID_C, LobBlocks.dbaArrayOfC(C.length)), true));
        // a locator shorter than 20 bytes is incomplete: nothing is read
        String incomplete = locatorHex(1, LobBlocks.ID_C, null).substring(0, 38);
        assertEquals("", x.extractLobValue(incomplete, true));
        x.writeValue(incomplete);
        assertEquals(null, x.getLobText());
    }

    @Test
    void aSecureFileLobAfterABasicLobIsRead() throws Exception {
        LobExtractor x = new LobExtractor();
        x.readBlockIndexes(new int[] {113});
        AppConfig.currentLobColumnNo = 1;
        // a basic LOB first, which fills only the DBA list
        assertEquals(LobBlocks.hex(C), x.extractLobValue(locatorHex(1, LobBlocks.ID_C, LobBlocks.dbaArrayOfC(C.length)), true));
        // then a SecureFile inode (flag 0x41) with status 2 and a 2-byte size, listing one chunk: LOB C's block
        byte[] inode = java.nio.ByteBuffer.allocate(18).putShort((short) 16).put((byte) 0x41).put(new byte[3])
            .put((byte) 0x21).put((byte) 0).putShort((short) C.length).put((byte) 1).put((byte) 0)
            .put((byte) 1).putInt(LobBlocks.rdba(8)).put((byte) 1).array();
        // a chunk is read whole, so the block's content starts the value
        String value = x.extractLobValue(locatorHex(1, LobBlocks.ID_C, inode), true);
        assertTrue(value.startsWith(LobBlocks.hex(C)), value.substring(0, Math.min(value.length(), 80)));
    }

    @Test
    void lobIndexDescentFromTheRootAndThroughDbrLobIndex() throws Exception {
        LobExtractor x = new LobExtractor();
        x.readBlockIndexes(new int[] {112});
        AppConfig.currentLobColumnNo = 1;
        try {
            // no inode in the locator: root (branch) -> key (B, 0) -> leaf 5 -> page 0 row -> block 7
            x.writeValue(locatorHex(2, LobBlocks.ID_B, null));
            assertTrue(x.getLobSummary().contains(B.substring(0, 15)), x.getLobSummary());
            // A sorts before the branch key: the leftmost child, leaf 4
            x.writeValue(locatorHex(2, LobBlocks.ID_A, null));
            assertTrue(x.getLobSummary().contains(A), x.getLobSummary());
            // the content through dbr_lob_index, which readBlockIndexes filled from the leaf chain
            assertTrue(x.canUseLobIndex());
            assertEquals(B, x.extractLobValue(locatorHex(2, LobBlocks.ID_B, null), false));
            assertEquals(A, x.extractLobValue(locatorHex(2, LobBlocks.ID_A, null), false));
        } finally {
            x.prepareLobIndex();
        }
    }
}
