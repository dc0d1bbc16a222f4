/*
 * Recovers a synthetic database once into a shared temporary directory, then unloads its tables
 * through DbRecoverer and compares the written .dat lines with exact expected text. Every test
 * uses the one static db. Tests that change the separator, quote character or header mode put the
 * defaults back in finally blocks, because the other tests' expected lines rely on those defaults.
 * Both unloads by template pair and unloads by parsed unload command are covered, the latter
 * including cluster tables.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Unloading the tables of the recovered synthetic database, as the tree's "unload" does. */
class TableUnloadTest {

    @TempDir
    static Path dir;
    static DbRecoverer db;

    @BeforeAll
    static void recover() throws Exception {
        db = new DbRecoverer(SyntheticDatabase.write(dir), false);
        // The command-driven tests expect output files prefixed with this name in lower case, such
        // as unloadtest.scott.emp2.dat.
        db.startCapture("UNLOADTEST");
        assertTrue(db.recoverDatabase(db.getErrorPath()));
        // The BIG test relies on the level this gives in the test environment, which caps an
        // unload at 10,000 rows.
        db.setDbVersion(AppConfig.checkLicenceLevel());
    }

    private static List<String> unload(String table) throws Exception {
        Path dat = Path.of(db.getDataDirPath(), "scott." + table.toLowerCase() + ".dat");
        // Deleting the old file first means the lines read back come from this unload and not from
        // an earlier test.
        Files.deleteIfExists(dat);
        assertTrue(db.unloadByTemplatePair("SCOTT", table));
        return Files.readAllLines(dat, StandardCharsets.UTF_8);
    }

    @Test
    void unloadsTheRowsAndTheirControlFileButNotTheDeletedRow() throws Exception {
        // Each field is quoted and followed by the separator, so every line ends in a space. A
        // null value is an empty quoted field, and row 4 (Gone) is left out because it is deleted.
        assertEquals(List.of("\"1\" \"Zoë\" \"17-DEC-1980 10:46:00 AD\" \"-42\" ", "\"2\" \"Bob\" \"\" \"1500\" ",
            "\"3\" \"Ann\" \"29-FEB-2024 00:00:00 AD\" \"\" "), unload("EMP"));
        String ctl = Files.readString(Path.of(db.getDataDirPath(), "scott.emp.ctl"));
        // The date mask in the control file matches the date text written in the data lines above.
        assertTrue(ctl.contains("INTO TABLE scott.emp") && ctl.contains("\"HIRED\" DATE  \"DD-MON-YYYY HH24:MI:SS AD\""), ctl);
    }

    @Test
    void theDeletedRowsVariantWritesOnlyTheDeletedRow() throws Exception {
        unload("EMP");
        Path deleted = dir.resolve("deleted.dat");
        CsvWriter2 out = new CsvWriter2();
        out.open(deleted.toString());
        // what TableUnloader.dispatchByType does when DbRecoverer.solsaRaFlag (isRecovering) is set
        db.exportSegment(4, 2, 4, ColumnTemplateFactory.getInstance().findTemplate("scott", "emp"), out, true, -1);
        // Closing the writer before the read lets the read see everything that was written.
        out.close();
        // Only row 4 appears here, with its null hire date as an empty field.
        assertEquals(List.of("\"4\" \"Gone\" \"\" \"7\" "), Files.readAllLines(deleted, StandardCharsets.UTF_8));
    }

    @Test
    void separatorAndQuoteChangeTheOutput() throws Exception {
        db.setColumnSeparator(",");
        db.setQuoteChar("'");
        try {
            // Index 1 is Bob's row. The separator still follows the last field, so the line ends
            // in a comma.
            assertEquals("'2','Bob','','1500',", unload("EMP").get(1));
        } finally {
            // Restoring the space and the double quote keeps the other tests' expected lines
            // valid, whatever order the tests run in.
            db.setColumnSeparator(" ");
            db.setQuoteChar("\"");
        }
    }

    @Test
    void aLobTableUnloadsTheClobTextAndBlobBytes() throws Exception {
        // the LOB contents are resolved in the CSV that the header mode writes (TableUnloader.needsCsvHeader)
        db.setCsvHeaderMode(true);
        try {
            List<String> rows = unload("DOCS");
            // Header mode writes comma-separated lines headed by the column names, even though the
            // column separator is a space. The third line holds the out-of-row CLOB and an empty
            // BLOB.
            assertEquals(List.of("\"ID\",\"DOC\",\"PIC\"", "\"2\",\"" + SyntheticDatabase.DOC_OUT_OF_ROW + "\",\"\""),
                List.of(rows.get(0), rows.get(2)));
            // an in-row CLOB, and a BLOB stored in a LOB block written as hex
            String[] first = rows.get(1).split(",");
            // Splitting on commas works only while DOC_IN_ROW contains no comma.
            assertEquals(List.of("\"1\"", "\"" + SyntheticDatabase.DOC_IN_ROW + "\""), List.of(first[0], first[1]));
            assertArrayEquals(SyntheticDatabase.PIC, HexUtil.hexString2Bytes(first[2].replace("\"", "")));
        } finally {
            db.setCsvHeaderMode(false);
        }
    }

    @Test
    void anUnlicensedRunStopsAtTheRowCap() throws Exception {
        List<String> rows = unload("BIG");
        // The count stops at exactly 10,000 lines, and the last line written is id 10000.
        assertEquals(10_000, rows.size());
        assertEquals("\"10000\" ", rows.get(rows.size() - 1));
    }

    @Test
    void anUnloadCommandNeedsNoDictionaryAndIsNamedAfterTheDatabase() throws Exception {
        Path dat = Path.of(db.getDataDirPath(), "unloadtest.scott.emp2.dat");
        Files.deleteIfExists(dat);
        // The column list and the storage clause take the place of the dictionary. The same EMP
        // rows are read, so the third line is Ann's.
        db.parseUnloadCommand("unload table scott.emp2 ( id number, name varchar2(20), hired date, salary number )"
            + " storage ( tablespace 4 segobjno 1001 file 4 block 2 )");
        assertEquals("\"3\" \"Ann\" \"29-FEB-2024 00:00:00 AD\" \"\" ",
            Files.readAllLines(dat, StandardCharsets.UTF_8).get(2));
    }

    @Test
    void anUnloadCommandForAClusterTablePairsMemberRowsWithTheirKey() throws Exception {
        Path dat = Path.of(db.getDataDirPath(), "unloadtest.sys.tab$.dat");
        Files.deleteIfExists(dat);
        db.parseUnloadCommand("unload table sys.tab$ ( obj# number, dataobj# number, ts# number, file# number, block# number )"
            + " cluster c_obj# ( obj# ) storage ( tablespace 0 segobjno 2 tabno 1 file 1 block 4 )");
        // columns past the command's list are kept as hex
        List<String> rows = Files.readAllLines(dat, StandardCharsets.UTF_8);
        // Six rows are expected. Row index 1 shows the five listed columns, followed by the extra
        // columns, which are kept as hex.
        assertEquals(6, rows.size());
        assertTrue(rows.get(1).startsWith("\"1001\" \"1001\" \"4\" \"4\" \"2\" \"\" \"\" \"C105\" "), rows.get(1));
    }

    @Test
    void aDeletedClusterKeyRowKeepsTheMembersWithTheirOwnKey() throws Exception {
        Path dat = Path.of(db.getDataDirPath(), "unloadtest.sys.t7.dat");
        Files.deleteIfExists(dat);
        db.parseUnloadCommand("unload table sys.t7 ( k number, name varchar2 )"
            + " cluster c7 ( k ) storage ( tablespace 0 segobjno 60 tabno 1 file 1 block 16 )");
        // The cluster key row for 7 is deleted, yet its member row is still written, with k as 7.
        assertEquals(List.of("\"7\" \"SEVEN\" "), Files.readAllLines(dat, StandardCharsets.UTF_8));
    }
}
