/*
 * Runs LogMinerDemo.main as a command line and checks what it prints and logs. A sample redo log
 * from RedoLogWriter is mined against a dictionary written by DataDictionaryTest in summary, SQL,
 * committed-only, SCN-range and save modes. A dictionary is built from a synthetic SYSTEM datafile
 * and loaded back, missing inputs must produce error text, and parseOptions is checked directly.
 * The run helper points System.out and System.err at one shared buffer and restores both
 * afterwards.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogMinerDemoJobTest {

    @TempDir
    Path dir;

    /** Runs main and returns what it printed and logged (slf4j-simple logs to System.err). */
    private static String run(String... args) {
        // The original streams are saved so the finally block can restore them even when main
        // throws, leaving later tests writing to the console.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The buffer is decoded later with the same UTF-8 charset this stream writes in.
        PrintStream capture = new PrintStream(buf, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            LogMinerDemo.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * Each missing fragment is reported together with the whole output.
     */
    private static void assertHas(String text, String... parts) {
        for (String p : parts) {
            assertTrue(text.contains(p), p + " missing in:\n" + text);
        }
    }

    @Test
    void minesTheRedoLogInEachMode() throws Exception {
        String log = dir.resolve("test.log").toString();
        RedoLogWriter.sample().write(Path.of(log));
        String dict = DataDictionaryTest.writeDictionary(dir.resolve("dict.db")).toString();

        // The expected strings include the padding of the printed columns, so any spacing change
        // breaks the match.
        assertHas(run(log, "--dictionary", dict), "recordsProcessed          : 11", "INSERT               : 2",
            "UPDATE               : 1", "DELETE               : 1", "COMMIT               : 1", "SCOTT          .EMP");

        // With --sql, both directions of the ENAME change appear, and the delete is rendered once
        // by EMPNO and once by ROWID.
        assertHas(run(log, "--dictionary", dict, "--sql"),
            "INSERT INTO \"SCOTT\".\"EMP\" (\"EMPNO\", \"ENAME\")\n   VALUES (7369, 'SMITH');",
            "SET \"ENAME\" = 'JONES'\n   WHERE \"ENAME\" = 'SMITH'", "SET \"ENAME\" = 'SMITH'\n   WHERE \"ENAME\" = 'JONES'",
            "DELETE FROM \"SCOTT\".\"EMP\"\n   WHERE \"EMPNO\" = 7369", "DELETE FROM \"SCOTT\".\"EMP\"\n   WHERE ROWID = '74.4.291.5';",
            "INSERT INTO \"SCOTT\".\"EMP\" (\"EMPNO\", \"ENAME\")\n   VALUES (7369, 'JONES');");

        // Committed-only keeps 4 records, from transaction 0x0003.00A.00002605; transaction
        // 0x0004.001.00000010 must not appear at all.
        String committed = run(log, "--dictionary", dict, "--committed-only");
        assertHas(committed, "recordsStored             : 4", "XID: 0x0003.00A.00002605   Start SCN: 4294975488    Commit SCN: 4294975491");
        assertFalse(committed.contains("0x0004.001.00000010"), committed);

        // The range includes both ends, 4294975489 and 4294975490, and leaves out the neighbours
        // 4294975488 and 4294975491.
        String range = run(log, "--dictionary", dict, "--scn-start", "4294975489", "--scn-end", "4294975490");
        assertHas(range, "4294975489   UPDATE     SCOTT           EMP                  0x0003.00A.00002605",
            "4294975490   DELETE");
        assertFalse(range.contains("4294975488") || range.contains("4294975491"), range);

        Path saved = dir.resolve("out.db");
        run(log, "--dictionary", dict, "--save", saved.toString());
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + saved);
             ResultSet rs = c.createStatement().executeQuery(
                 "select OPERATION, TABLE_NAME from \"V$LOGMNR_CONTENTS\" order by SCN, OPERATION")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2));
            }
        }
        // Rows are sorted by SCN and then OPERATION; START and COMMIT rows have a null TABLE_NAME.
        assertEquals(List.of("INSERT EMP", "START null", "UPDATE EMP", "DELETE EMP", "COMMIT null", "INSERT EMP",
            "START null"), rows);
    }

    @Test
    void buildsTheDictionaryFromTheSystemDatafile() throws Exception {
        String[] files = SyntheticDatabase.write(dir);
        String out = run("--build-dictionary", "--system-dbf", files[0], "--dict-name", "LOGMINERTEST");
        // 28 is the length of the marker "Dictionary SQLite database: ", so the substring starts
        // at the path, and only the rest of that line is kept.
        String path = out.substring(out.indexOf("Dictionary SQLite database: ") + 28).lines().findFirst().orElseThrow();
        DataDictionary dict = DataDictionary.load(path);
        RedoRecord undo = new RedoRecord();
        undo.clear();
        undo.objectNumber = 1001;
        // Object 1001 and column 1 resolve to quoted names from the built dictionary rather than
        // to the strings passed in.
        assertEquals("\"SCOTT\".\"EMP\"", dict.resolveTableName(undo, null, "OBJ$1001"));
        assertEquals("\"NAME\"", dict.resolveColumnName(undo, null, 1, "COL_2"));
        assertEquals("AL16UTF16", dict.getNationalCharset());
    }

    @Test
    void missingRedoLogAndMissingDictionaryEndInTheirErrors() throws Exception {
        // A missing log ends in printed error text rather than an exception out of main.
        assertHas(run(dir.resolve("none.log").toString()), "Error: Log file not found:");
        Path log = dir.resolve("test.log");
        RedoLogWriter.sample().write(log);
        assertHas(run(log.toString(), "--dictionary", dir.resolve("none.db").toString()), "Error: Dictionary file not found:");
        // Pointing at a missing dictionary must not leave an empty database file behind.
        assertFalse(Files.exists(dir.resolve("none.db")));
    }

    @Test
    void optionParsing() {
        // --save sets the database name, --operations turns on tracking of redo values, and the
        // hex --db-version is parsed. --system-dbf accepts a comma-separated list and can repeat,
        // which gives three files here.
        LogMinerDemo.CommandLineOptions o = LogMinerDemo.parseOptions(new String[] {"r.log", "--save", "s.db",
            "--operations", "INSERT", "--db-version", "0x13000000", "--system-dbf", "a.dbf,b.dbf", "--system-dbf", "c.dbf"});
        assertEquals("r.log", o.redoLogFile);
        assertEquals("s.db", o.config.getDatabaseName());
        assertTrue(o.config.isTrackRedoValues());
        assertEquals(0x13000000, o.config.getVersion());
        assertEquals(3, o.config.getDataFiles().length);
        // --dictionary followed by another option instead of a path is rejected, and so is
        // --build-dictionary given alone.
        assertThrows(IllegalArgumentException.class, () -> LogMinerDemo.parseOptions(new String[] {"r.log", "--dictionary", "--sql"}));
        assertThrows(IllegalArgumentException.class, () -> LogMinerDemo.parseOptions(new String[] {"--build-dictionary"}));
    }
}
