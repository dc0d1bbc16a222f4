/*
 * Runs DbRecoverer in non-dictionary mode over one synthetic datafile that SyntheticBlocks writes
 * with two segments. The model opens the file, starts a capture into a SQLite database and scans
 * the file with a progress callback, which fills dbr_extent_info. scanTablesFromExtents then
 * derives column types and writes an unload report. The test calls these in that order and reads
 * the SQLite path only after startCapture. Assertions query the SQLite tables directly and read
 * the report from the data directory.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solsara.SyntheticBlocks.date;
import static solsara.SyntheticBlocks.number;
import static solsara.SyntheticBlocks.row;
import static solsara.SyntheticBlocks.text;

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

class ExtentScanTest {

    /** Non-dictionary mode as the wizard runs it for a database without its SYSTEM file. */
    @Test
    void datafileScanThenTableAnalysisFromExtents(@TempDir Path dir) throws Exception {
        SyntheticBlocks blocks = new SyntheticBlocks(5, 4);
        // Segment 77 gets three rows, one with a null middle column; segment 78 gets no rows.
        blocks.segment(77,
            row(number(1), text("alpha"), date(2024, 1, 15, 10, 20, 30)),
            row(number(2), text("beta"), date(2023, 12, 31, 23, 59, 59)),
            row(number(300), null, date(1999, 6, 1, 0, 0, 0)));
        blocks.segment(78);
        Path datafile = dir.resolve("users01.dbf");
        blocks.write(datafile);

        DbRecoverer model = new DbRecoverer(new String[] {datafile.toString()}, new int[] {8192}, new int[] {0}, false);
        assertTrue(model.isRecovered());
        model.startCapture("extscan");
        String db = model.getSqlitePath();

        List<Long> filesDone = new ArrayList<>();
        // The callback records totalBlocks once per finished file, so the single datafile gives
        // one entry of 6 blocks.
        ScanResult scan = model.scanWithCallback(false, new ScanProgressLogger() {
            @Override
            public void onFileDone(int fileIndex, long totalBlocks, long headers, long data, long lob, long ms) {
                filesDone.add(totalBlocks);
            }
        });
        assertTrue(scan.success);
        assertEquals(List.of(6L), filesDone);
        // Each extent row is joined into one string so the single-column query helper can compare
        // whole rows. Object 77 is one block at block 3 and object 78 one block at block 5, both
        // in tablespace 4 and relative file 5.
        assertEquals(List.of("1 77 4 5 3 1", "1 78 4 5 5 1"),
            query(db, "SELECT dataType || ' ' || dataobjid || ' ' || tablespaceNO || ' ' || rFile"
                + " || ' ' || blockNO || ' ' || blockCount FROM dbr_extent_info ORDER BY dataobjid"));

        model.scanTablesFromExtents();

        String t = "dbr_non_bts_ext_" + model.getCurrentDbName();
        // Ordering by colName gives the types in the same order as the values were written in each
        // row.
        assertEquals(List.of("NUMBER", "VARCHAR", "DATE"), query(db, "SELECT c.colType FROM " + t + "_st_col_types c"
            + " JOIN " + t + "_st_obj_info o ON o.id = c.id WHERE o.dataobjid = 77 ORDER BY c.colName"));
        // Segment 78 gets an object row but no column types, because it has no rows to infer them
        // from.
        assertEquals(List.of("78"), query(db, "SELECT o.dataobjid FROM " + t + "_st_obj_info o"
            + " WHERE NOT EXISTS (SELECT 1 FROM " + t + "_st_col_types c WHERE c.id = o.id)"));
        String report = Files.readString(Path.of(model.getDataDirPath(), "scanTables_extentsMode.out"));
        // The report names the table by its object number, as OBJNO77.
        assertTrue(report.contains("UNLOAD TABLE OBJNO77 ( COL1 NUMBER, COL2 VARCHAR, COL3 DATE )"), report);
        assertTrue(report.contains("No rows found in this table"), report);
    }

    /**
     * Opens a new connection on the path with ".db" appended, returns the first column of each row
     * as a string, and closes everything before returning.
     */
    private static List<String> query(String db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db + ".db");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }
}
