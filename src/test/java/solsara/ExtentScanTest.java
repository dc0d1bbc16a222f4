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

    @Test
    void datafileScanThenTableAnalysisFromExtents(@TempDir Path dir) throws Exception {
        SyntheticBlocks blocks = new SyntheticBlocks(5);
        blocks.segment(77,
            row(number(1), text("alpha"), date(2024, 1, 15, 10, 20, 30)),
            row(number(2), text("beta"), date(2023, 12, 31, 23, 59, 59)),
            row(number(300), null, date(1999, 6, 1, 0, 0, 0)));
        blocks.segment(78);
        Path datafile = dir.resolve("users01.dbf");
        blocks.write(datafile);
        List<FileSettings> files = List.of(SyntheticBlocks.settings(datafile, 4, 5));
        String db = dir.resolve("scan").toString();

        List<Long> filesDone = new ArrayList<>();
        DatabaseScanner scanner = new DatabaseScanner(files, dir.toString(), db, dir.toString());
        scanner.setListener(new ScanProgressLogger() {
            @Override
            public void onFileDone(int fileIndex, long totalBlocks, long headers, long data, long lob, long ms) {
                filesDone.add(totalBlocks);
            }
        });
        assertTrue(scanner.scan().success);
        assertEquals(List.of(6L), filesDone);
        assertEquals(List.of("1 77 4 5 3 1", "1 78 4 5 5 1"),
            query(db, "SELECT dataType || ' ' || dataobjid || ' ' || tablespaceNO || ' ' || rFile"
                + " || ' ' || blockNO || ' ' || blockCount FROM dbr_extent_info ORDER BY dataobjid"));

        ScanResult2 result = new ExtentScanner(files, dir.toString(), db, "t")
            .setListener(new LoggingScanListener()).scan();

        assertEquals(2, result.getSuccessCount());
        assertEquals(List.of("NUMBER", "VARCHAR", "DATE"), query(db, "SELECT c.colType FROM t_st_col_types c"
            + " JOIN t_st_obj_info o ON o.id = c.id WHERE o.dataobjid = 77 ORDER BY c.colName"));
        assertEquals(List.of("78"), query(db, "SELECT o.dataobjid FROM t_st_obj_info o"
            + " WHERE NOT EXISTS (SELECT 1 FROM t_st_col_types c WHERE c.id = o.id)"));
        String report = Files.readString(dir.resolve("scanTables_extentsMode.out"));
        assertTrue(report.contains("UNLOAD TABLE OBJNO77 ( COL1 NUMBER, COL2 VARCHAR, COL3 DATE )"), report);
        assertTrue(report.contains("No rows found in this table"), report);
    }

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
