package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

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
    static long savedObj;

    @BeforeAll
    static void write() throws Exception {
        for (int i = 0; i < C.length; i++) {
            C[i] = (byte) i;
        }
        LobBlocks.write(dir, utf16(A), utf16(B), C, 1);
        savedObj = AppConfig.NO_VALUE_LONG;
        // the object being unloaded, as TableUnloader sets it
        AppConfig.NO_VALUE_LONG = LobBlocks.TABLE_OBJ;
        AppConfig.scanCounter = 1;
    }

    @AfterAll
    static void restore() {
        AppConfig.NO_VALUE_LONG = savedObj;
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
    void lobIndexDescentFromTheRootAndThroughDbrLobIndex() throws Exception {
        LobExtractor x = new LobExtractor();
        x.readBlockIndexes(new int[] {112});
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
