/*
 * Drives OracleTableWriter against a jdbc:standin URL whose rows land in a SQLite file, then opens
 * that file with the SQLite driver to check the created table's DDL, the bound values and the NULL
 * cases. The helper puts the target table, tablespace, columns and credentials into the per-thread
 * TableLoadConfig before it builds the writer, so that config must be filled before construction.
 * Each test calls the writer in this order: prepareWideColumns, insertValue once per column,
 * addRow, executeBatch, close. A failed connection makes prepareWideColumns return -2.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/** The SQL the bridge's writer sends to the target (the stand-in target keeps it in SQLite). */
class OracleTableWriterTest {

    @TempDir
    Path dir;

    /**
     * The writer receives only the column template; it gets the target table name, the tablespace
     * and the URL through the thread config set up here.
     */
    private OracleTableWriter writer(String tablespace, String url) {
        List<String> names = List.of("ID", "NAME", "HIRED", "TAG");
        List<String> types = List.of("number", "varchar2", "date", "raw");
        ColumnTemplate template = new ColumnTemplate("scott", "emp");
        template.addSection("emp", names, types);
        TableLoadConfig cfg = DbRecoverer.getThreadLoadConfig();
        cfg.setTable("EMP_BAK", tablespace, names.toArray(new String[0]), types.toArray(new String[0]));
        cfg.setCredentials("scott", "tiger", url);
        return new OracleTableWriter(template);
    }

    @Test
    void createsTableFromColumnTypesAndBindsNullAndDate() throws Exception {
        String file = dir.resolve("target.db").toString();
        // An empty tablespace text (the tree's blank field) adds no tablespace clause.
        OracleTableWriter w = writer("", "jdbc:standin:" + file);
        // 0 means the connection and table setup succeeded; the last test shows -2 for a failed
        // connect.
        assertEquals(0, w.prepareWideColumns());
        for (String v : new String[] {"7839", "KING", "77b40c110b2f01", "C0FFEE"}) {
            // Values go in column order ID, NAME, HIRED, TAG, all as text: digits for the number,
            // plain text for the name, hex bytes for the date and for the raw value.
            w.insertValue(v);
        }
        w.addRow();
        // A NULL name, a date of the wrong length, and a row that stops early: the rest bind NULL.
        w.insertValue("10");
        w.insertValue(null);
        // Three date bytes instead of seven bind NULL, and TAG, which gets no value before addRow,
        // binds NULL too.
        w.insertValue("77b40c");
        w.addRow();
        w.executeBatch();
        w.close();
        assertEquals(2, w.getRowsWritten());

        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = c.createStatement()) {
            ResultSet ddl = st.executeQuery("select sql from sqlite_master where name = 'EMP_BAK'");
            // varchar2 gets a length of 4000, raw becomes RAW(2000), number and date stay bare,
            // and the empty tablespace adds no clause.
            assertEquals("CREATE TABLE EMP_BAK ( ID number, NAME varchar2(4000), HIRED date, TAG RAW(2000))", ddl.getString(1));
            // Sorting by ID brings the row with ID 10 back first.
            ResultSet rs = st.executeQuery("select ID, NAME, HIRED, TAG from EMP_BAK order by ID");
            rs.next();
            assertEquals(10, rs.getInt(1));
            assertNull(rs.getString(2));
            assertNull(rs.getString(3));
            assertNull(rs.getBytes(4));
            rs.next();
            assertEquals(7839, rs.getInt(1));
            assertEquals("KING", rs.getString(2));
            // The seven bytes 77 b4 0c 11 0b 2f 01 give century 119-100=19 and year 180-100=80, so
            // 1980, then month 12 and day 17, and hour 11-1, minute 47-1 and second 1-1, so
            // 10:46:00.
            assertEquals("1980-12-17 10:46:00", rs.getString(3));
            // The RAW column stores the bytes C0 FF EE and not the hex text.
            assertEquals("C0FFEE", HexUtil.toHex(rs.getBytes(4)));
        }
    }

    @Test
    void aNumberThatCannotBeConvertedBindsNullInItsOwnColumn() throws Exception {
        String file = dir.resolve("target.db").toString();
        // A null tablespace is accepted here just like the empty text in the test above.
        OracleTableWriter w = writer(null, "jdbc:standin:" + file);
        assertEquals(0, w.prepareWideColumns());
        // An empty text is no number: ID itself gets the NULL and the later values stay in place.
        for (String v : new String[] {"", "KING", "77b40c110b2f01", "C0FFEE"}) {
            w.insertValue(v);
        }
        w.addRow();
        w.executeBatch();
        w.close();

        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select ID, NAME, HIRED from EMP_BAK")) {
            // Only ID turns NULL; the failed conversion does not shift NAME or HIRED into the
            // wrong columns.
            assertNull(rs.getString(1));
            assertEquals("KING", rs.getString(2));
            assertEquals("1980-12-17 10:46:00", rs.getString(3));
        }
    }

    @Test
    void wrongUrlOrRefusedConnectionEndsInConnectError() {
        // A URL for which no JDBC driver is registered fails in prepareWideColumns with -2.
        assertEquals(-2, writer(null, "jdbc:nosuchdriver://localhost/orcl").prepareWideColumns());
        String unreachable = dir.resolve("no/such/dir/target.db").toString();
        // The driver is found, but the SQLite file cannot be created inside a directory that does
        // not exist, which also ends in -2.
        assertEquals(-2, writer(null, "jdbc:standin:" + unreachable).prepareWideColumns());
    }
}
