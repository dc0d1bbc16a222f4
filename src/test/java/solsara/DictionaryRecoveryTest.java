/*
 * Runs DbRecoverer on the synthetic datafiles, first by plain paths and then by disk-group paths
 * that AsmActions serves from images built by AsmActionsTest, and checks the recovered dictionary
 * in its SQLite file. Each run follows the same order: construct, check isRecovered, startCapture
 * with a name, then recoverDatabase or the scan calls. A third test checks that a byte-order flag
 * of true and a file of zeros are both refused.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine recovers the dictionary of the synthetic database as the program drives it. */
class DictionaryRecoveryTest {

    @Test
    void recoversUserTableAndColumnsFromTheSystemDatafile(@TempDir Path dir) throws Exception {
        String[] paths = SyntheticDatabase.write(dir);
        DbRecoverer db = new DbRecoverer(paths, false);
        // isRecovered is already true after construction, before any capture starts.
        assertTrue(db.isRecovered());
        db.startCapture("RECOVERTEST");
        // The reported error path is the first datafile, the SYSTEM one.
        assertEquals(paths[0], db.getErrorPath());
        assertTrue(db.recoverDatabase(db.getErrorPath()));

        assertEquals(List.of("SCOTT BIG", "SCOTT DOCS", "SCOTT EMP", "SYS IND$", "SYS LOB$", "SYS PROPS$"),
            query(db, "select user_name||' '||table_name from dbr_tables_collection"));
        // Joins user, object and column tables: name, type, length and nullability for each EMP
        // column, in column order.
        assertEquals(List.of("SCOTT EMP ID 2 22 0", "SCOTT EMP NAME 1 20 1", "SCOTT EMP HIRED 12 7 0",
            "SCOTT EMP SALARY 2 22 0"), query(db, "select u.dbr_name||' '||o.dbr_name||' '||c.dbr_name||' '||c.dbr_type"
            + "||' '||c.dbr_length||' '||c.dbr_null from dbr_user u join dbr_obj o on o.dbr_owner = u.dbr_user"
            + " join dbr_col c on c.dbr_obj = o.dbr_obj where o.dbr_name = 'EMP' order by c.dbr_col"));
        // The character set is read from the recovered properties table.
        assertEquals(List.of("AL32UTF8"), query(db, "select dbr_value from dbr_props where dbr_name = 'NLS_CHARACTERSET'"));
        // the column view that sizes the bridge's columns
        assertEquals("(8,2)", ColumnMetadata.getNumberPrecisionScale("SCOTT", "EMP", "SALARY"));
    }

    @Test
    void recoversTheDictionaryAndScansTheExtentsThroughAsmPathsOnTwoWrittenDiskImages(@TempDir Path dir) throws Exception {
        String[] dbf = SyntheticDatabase.write(dir);
        // AsmActionsTest serves as a plain helper: its public fields take the two datafiles as
        // files 256 and 257 before writeDisks builds disk0.img and disk1.img.
        AsmActionsTest disks = new AsmActionsTest();
        disks.dir = dir;
        disks.file256 = Files.readAllBytes(Path.of(dbf[0]));
        disks.file257 = Files.readAllBytes(Path.of(dbf[1]));
        disks.writeDisks();
        AsmActions.addDisk(dir.resolve("disk0.img").toString());
        // Both disks are added, so extent 2 of file 257, which only has a copy on disk 1, can be
        // read.
        AsmActions.addDisk(dir.resolve("disk1.img").toString());
        String[] paths = {"+DATA/ORCL/SYSTEM.256.1", "+DATA/ORCL/USERS.257.1"};
        // as card 4 builds it for ticked ASM rows: block size 8192, offset 0, no file size
        DbRecoverer db = new DbRecoverer(paths, new int[] {8192, 8192}, new int[2], false);
        assertTrue(db.isRecovered());
        db.startCapture("ASMTEST");
        assertTrue(db.recoverDatabase(db.getErrorPath()));
        assertEquals(List.of("SCOTT BIG", "SCOTT DOCS", "SCOTT EMP", "SYS IND$", "SYS LOB$", "SYS PROPS$"),
            query(db, "select user_name||' '||table_name from dbr_tables_collection"));

        // "ASM, no bootstrap": the same '+' paths scanned for the tables in their extents
        DbRecoverer scan = new DbRecoverer(paths, new int[] {8192, 8192}, new int[2], false);
        scan.startCapture("ASMSCAN");
        scan.scanDatabase();
        // The database scan runs first, then the extent pass whose report file is read below.
        scan.scanTablesFromExtents();
        String report = Files.readString(Path.of(scan.getDataDirPath(), "scanTables_extentsMode.out"));
        // Report cells are separated by '| |'; the first EMP row shows ID, NAME, HIRED and SALARY.
        assertTrue(report.contains("|1| |Zoë| |1980-12-17 10:46:00| |-42|"), report);
    }

    @Test
    void aFileThatIsNoDatafileOrTheWrongByteOrderIsRefused(@TempDir Path dir) throws Exception {
        // Passing true instead of false makes the same valid files unrecoverable.
        assertFalse(new DbRecoverer(SyntheticDatabase.write(dir), true).isRecovered());
        Path junk = dir.resolve("notes.txt");
        Files.write(junk, new byte[3 * SyntheticDatabase.BLOCK_SIZE]);
        // Three zero blocks, read with block size 8192 and offset 0.
        DbRecoverer db = new DbRecoverer(new String[] {junk.toString()}, new int[] {8192}, new int[] {0}, false);
        assertFalse(db.isRecovered());
    }

    private static List<String> query(DbRecoverer db, String sql) throws Exception {
        // Opens the recoverer's SQLite file, its path plus .db, and collects the first column of
        // each row.
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getSqlitePath() + ".db");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }
}
