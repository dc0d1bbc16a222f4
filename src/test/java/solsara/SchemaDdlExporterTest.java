/*
 * Checks that SchemaDdlExporter turns dictionary rows held in a SQLite file into a CREATE TABLE
 * script. Before each test, buildDictionary writes a fresh dbr_user/dbr_obj/dbr_col database into
 * the temporary directory and points AppConfig.dataDirPath there. export() runs the exporter for
 * one schema with only the "table" kind, asserts that it succeeded and reads back the file it
 * reports. One test instead recovers a synthetic datafile set with DbRecoverer and exports from
 * the SQLite file that recovery produced.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaDdlExporterTest {

    @TempDir
    Path dir;

    /**
     * Path of the SQLite dictionary the exporter reads; the recovery test overwrites it with the
     * recoverer's own database before calling export.
     */
    private String db;

    /** The dbr_user/dbr_obj/dbr_col columns the exporter reads, with user SCOTT (id 8) and two tables. */
    @BeforeEach
    void buildDictionary() throws Exception {
        db = dir.resolve("dict.db").toString();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            s.execute("create table dbr_user (dbr_user integer, dbr_name varchar(40), dbr_type bigint)");
            s.execute("create table dbr_obj (dbr_obj bigint, dbr_owner integer, dbr_name varchar(200), dbr_type integer)");
            // dbr_col has ten columns, but each entry in the cols table below holds only eight;
            // the loop fills in the last two.
            s.execute("create table dbr_col (dbr_obj bigint, dbr_col bigint, dbr_name varchar(999), dbr_type bigint, "
                + "dbr_length bigint, dbr_precision bigint, dbr_scale bigint, dbr_null bigint, dbr_intcol bigint, "
                + "dbr_charsetform bigint)");
            // User id 8 matches the owner value of both dbr_obj rows, which ties EMP and T_TYPES
            // to SCOTT.
            insert(c, "insert into dbr_user values (?, ?, ?)", 8, "SCOTT", 1);
            insert(c, "insert into dbr_obj values (?, ?, ?, ?)", 100, 8, "EMP", 2);
            insert(c, "insert into dbr_obj values (?, ?, ?, ?)", 101, 8, "T_TYPES", 2);
            // obj, col#, name, type#, length, precision#, scale, null$, intcol#, charsetform
            Object[][] cols = {
                {100, 1, "EMPNO", 2, 22, 4, 0, 1}, {100, 2, "ENAME", 1, 10, null, null, 0},
                {100, 3, "HIREDATE", 12, 7, null, null, 0}, {100, 4, "SAL", 2, 22, 7, 2, 0},
                {101, 1, "N", 2, 22, null, null, 0}, {101, 2, "N10", 2, 22, 10, 0, 0},
                {101, 3, "N10_2", 2, 22, 10, 2, 0}, {101, 4, "VB", 1, 20, null, null, 0},
                {101, 5, "VC", 1, 40, null, null, 0}, {101, 6, "D", 12, 7, null, null, 0},
                {101, 7, "TS", 180, 11, null, 6, 0}, {101, 8, "TSZ", 181, 13, null, 3, 0}};
            for (Object[] col : cols) {
                // The ninth value repeats the column number as the internal column number. The
                // tenth is 2 only for VC and 1 otherwise, which is why VC renders as NVARCHAR2(40)
                // while VB stays VARCHAR2(20 BYTE).
                insert(c, "insert into dbr_col values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", col[0], col[1], col[2], col[3],
                    col[4], col[5], col[6], col[7], col[1], "VC".equals(col[2]) ? 2 : 1);
            }
        }
        // The trailing slash lets other paths be appended directly; the unknown-schema test then
        // looks for an exportddl folder under this directory.
        AppConfig.dataDirPath = dir + "/";
    }

    /**
     * Binds the values to parameters 1..n in order with setObject, so Java nulls in the column
     * table become SQL NULLs.
     */
    private static void insert(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * The schema name is passed exactly as written. The recovery test passes lowercase "scott" and
     * still expects CURRENT_SCHEMA = SCOTT.
     */
    private String export(String schema) throws Exception {
        SchemaDdlExporter exporter = new SchemaDdlExporter(db, schema, List.of("table"), List.of());
        assertTrue(exporter.exportDdl());
        return Files.readString(Path.of(exporter.getCanonicalOutputPath()));
    }

    @Test
    void exportsTheRecoveredSchemasCreateTable(@TempDir Path data) throws Exception {
        DbRecoverer model = new DbRecoverer(SyntheticDatabase.write(data), false);
        // Capture is started before recovery, and recoverDatabase is given the error path that
        // this capture set up.
        model.startCapture("DDLTEST");
        assertTrue(model.recoverDatabase(model.getErrorPath()));
        AppState.appModel = model;
        // The dictionary the exporter reads is the recoverer's SQLite path with ".db" appended.
        db = model.getSqlitePath() + ".db";
        String script = export("scott");
        assertTrue(script.contains("ALTER SESSION SET CURRENT_SCHEMA = SCOTT;"), script);
        // These values come from SyntheticDatabase's col$ rows: NAME carries the not-null flag,
        // and SALARY has precision 8 and scale 2, giving NUMBER(8,2).
        assertTrue(script.contains("CREATE TABLE EMP (\n    ID NUMBER,\n    NAME VARCHAR2(20 BYTE) NOT NULL,\n"
            + "    HIRED DATE,\n    SALARY NUMBER(8,2)\n);\n/\n"), script);
        assertTrue(script.contains("-- Section status: completed"), script);
    }

    @Test
    void unknownSchemaWritesNoScript() {
        // NOBODY has no dbr_user row, so the export reports failure and no output directory is
        // created.
        assertFalse(new SchemaDdlExporter(db, "NOBODY", List.of("table"), List.of()).exportDdl());
        assertFalse(Files.exists(dir.resolve("exportddl")));
    }

    @Test
    void rendersNumberCharacterAndDateTypes() throws Exception {
        String script = export("SCOTT");
        // Traced from the rows above: N has no precision, giving bare NUMBER. N10 (10, 0) drops
        // the zero scale. N10_2 keeps (10,2). TS and TSZ take their length from the scale column
        // (6 and 3), and type 181 adds WITH TIME ZONE.
        assertTrue(script.contains("CREATE TABLE T_TYPES (\n    N NUMBER,\n    N10 NUMBER(10),\n    N10_2 NUMBER(10,2),\n"
            + "    VB VARCHAR2(20 BYTE),\n    VC NVARCHAR2(40),\n    D DATE,\n    TS TIMESTAMP(6),\n"
            + "    TSZ TIMESTAMP(3) WITH TIME ZONE\n);"), script);
    }
}
