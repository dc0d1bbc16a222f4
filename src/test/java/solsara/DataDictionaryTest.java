/*
 * Builds a small SQLite dictionary and checks how DataDictionary names tables and columns for undo
 * and redo records, returns the given fallback when nothing matches, and stops finding a table
 * after a DROP.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataDictionaryTest {

    @TempDir
    Path dir;

    /** A dictionary naming obj# 74 SCOTT.EMP (EMPNO NUMBER, ENAME VARCHAR2), as the unloader writes it. */
    static Path writeDictionary(Path file) throws Exception {
        // obj# and data obj# are both 74, so a lookup by either number finds EMP.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file); Statement st = c.createStatement()) {
            st.execute("create table dbr_user (dbr_user integer, dbr_name varchar(40))");
            st.execute("create table dbr_obj (dbr_obj bigint, dbr_dataobj bigint, dbr_owner integer, dbr_name varchar(200), dbr_type integer)");
            st.execute("create table dbr_tab (dbr_obj bigint, dbr_dataobj bigint, dbr_bobj bigint)");
            st.execute("create table dbr_col (dbr_obj bigint, dbr_col bigint, dbr_segcol bigint, dbr_name varchar(999), dbr_type bigint, dbr_length bigint, dbr_charsetform bigint)");
            st.execute("insert into dbr_user values (84, 'SCOTT')");
            st.execute("insert into dbr_obj values (74, 74, 84, 'EMP', 2)");
            st.execute("insert into dbr_tab values (74, 74, 0)");
            // dbr_segcol gives each column's place in the row: EMPNO 1, ENAME 2.
            st.execute("insert into dbr_col values (74, 1, 1, 'EMPNO', 2, 22, 0), (74, 2, 2, 'ENAME', 1, 10, 1)");
        }
        return file;
    }

    @Test
    void resolvesObjectsByEitherNumberAndColumnsBySegmentPosition() throws Exception {
        DataDictionary dict = DataDictionary.load(writeDictionary(dir.resolve("d.db")).toString());
        assertFalse(dict.isEmpty());

        RedoRecord undo = new RedoRecord();
        // Each record is cleared before one number is set, so only objectNumber or
        // altDataObjectNumber identifies the table.
        undo.clear();
        undo.objectNumber = 74;
        RedoRecord redo = new RedoRecord();
        redo.clear();
        redo.altDataObjectNumber = 74;
        // The undo record is matched by its object number and the redo record by its data object
        // number; both give the quoted owner and name.
        assertEquals("\"SCOTT\".\"EMP\"", dict.resolveTableName(undo, null, "OBJ$74"));
        assertEquals("\"SCOTT\".\"EMP\"", dict.resolveTableName(null, redo, "OBJ$74"));
        // Index 1 is matched to segment column 2, ENAME; index 2 would be segment column 3, which
        // EMP lacks, so the fallback comes back.
        assertEquals("\"ENAME\"", dict.resolveColumnName(null, redo, 1, "COL_2"));
        assertEquals("COL_3", dict.resolveColumnName(null, redo, 2, "COL_3"));
        assertEquals(2, dict.lookupColumnMapping(0, 74, 0).dataType);
        // No object 75 exists, so there is no mapping.
        assertNull(dict.findColumnMapping(75, 0, 0));
        // With dbr_bobj 0, EMP is not reported as a cluster segment.
        assertFalse(dict.isClusterSegment(undo, redo));

        LogMinerContentsRecord row = new LogMinerContentsRecord();
        dict.annotate(row, null, redo);
        assertEquals("SCOTT", row.tableOwner);
        assertEquals("EMP", row.tableName);
        // The leading space, everything after the first dot and the NUL are dropped, and the rest
        // is upper-cased.
        assertEquals("ORCL", DataDictionary.dbNameOf(" orcl.example.com\0"));
    }

    @Test
    void aDroppedTableIsNoLongerFoundByItsDataObject() throws Exception {
        DataDictionary dict = DataDictionary.load(writeDictionary(dir.resolve("d.db")).toString());
        // applyDdl returns true when it applies the statement to the loaded dictionary.
        assertTrue(dict.applyDdl("DROP TABLE SCOTT.EMP"));

        RedoRecord redo = new RedoRecord();
        redo.clear();
        redo.altDataObjectNumber = 74;
        // After the drop the data object number no longer resolves, and the fallback is returned.
        assertEquals("OBJ$74", dict.resolveTableName(null, redo, "OBJ$74"));
    }
}
