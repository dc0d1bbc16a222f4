/*
 * Writes one control file that mixes settings with comment, blank, malformed and DATAFILE lines,
 * loads it, and checks each parsed value. It then checks that a non-numeric number setting and a
 * missing file both throw.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestConfigTest {

    @TempDir
    Path dir;

    @Test
    void controlFileRules() throws Exception {
        Path datafile = Files.write(dir.resolve("users01.dbf"), new byte[16]);
        // The key is split at the first '=' and spaces around it are trimmed. A '#' starts a
        // comment only at the beginning of a line. The lines "no equals sign" and "=empty key"
        // must be skipped without an error.
        Path ctl = Files.writeString(dir.resolve("ctl.txt"), String.join("\n",
            "# comment", "", "mode = DM", "db_name = A=b", "character_set=AL32UTF8 # not a comment",
            "big_endian = yes", "process_deleted = TRUE", "no equals sign", "=empty key",
            "DATAFILE=" + datafile, "DATAFILE=" + dir.resolve("missing.dbf"), "block_size=8192"));

        TestConfig config = TestConfig.loadConfig(ctl.toString());

        assertTrue(config.isDictMode());
        assertEquals("A=b", config.getDbName());
        assertEquals("AL32UTF8 # not a comment", config.getCharacterSet());
        // "yes" does not count as true, while "TRUE" below does.
        assertFalse(config.isBigEndian());
        assertTrue(config.isProcessDeleted());
        // Only the datafile that exists is kept; missing.dbf is dropped.
        assertArrayEquals(new String[] {datafile.toString()}, config.getDataFileArray());
        // A key the loader does not know is still kept, and here it is looked up in upper case.
        assertEquals("8192", config.getExtraSetting("BLOCK_SIZE"));

        Files.writeString(ctl, "MAX_TABLES=ten\n");
        assertThrows(NumberFormatException.class, () -> TestConfig.loadConfig(ctl.toString()));
        assertThrows(IOException.class, () -> TestConfig.loadConfig(dir.resolve("none.txt").toString()));
    }
}
