/*
 * Writes a two-record redo log with RedoLogWriter, then reads it back through a LogMinerSession
 * opened with the no-ROWID and no-delimiter options. Only INSERT and UPDATE rows are selected, in
 * SCN order. Each row's SQL_REDO, SQL_UNDO and STATUS are joined into one string and compared
 * against the expected text.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static solsara.RedoLogWriter.BDBA;
import static solsara.RedoLogWriter.FIRST_SCN;
import static solsara.RedoLogWriter.field;
import static solsara.RedoLogWriter.irp;
import static solsara.RedoLogWriter.ktb;
import static solsara.RedoLogWriter.text;
import static solsara.RedoLogWriter.undo;
import static solsara.RedoLogWriter.urp;
import static solsara.RedoLogWriter.vector;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlGeneratorTest {

    @TempDir
    Path dir;

    /**
     * Without a dictionary, with --no-rowid and --no-sql-delimiter: fallback names, quotes doubled,
     * an old NULL as IS NULL, unprintable bytes as HEXTORAW, no ROWID predicate, no ';'.
     */
    @Test
    void fallbackNamesValueLiteralsAndStatementOptions() throws Exception {
        // The second record uses s + 1, so ordering by SCN puts the insert first and the update
        // second.
        long s = FIRST_SCN;
        Path log = dir.resolve("q.log");
        new RedoLogWriter()
            .record(s, 1, vector(5, 2, 21, 0x00C00077, s, field(32, 0, 2, 10, 4, 4, 0x2605, 16, 2, 0x12, 18, 2, 100)),
                undo(3, 10, 0x2605, true, field(20, 0, 4, BDBA, 10, 1, 3, 16, 2, 5)),
                vector(11, 2, 1, BDBA, s, ktb(3, 10, 0x2605), irp(5, 2), new byte[] {(byte) 0xC1, 0x03}, text("O'BRIEN")))
            .record(s + 1, 1, undo(3, 10, 0x2605, false, urp(5), field(2, 0, 2, 1), new byte[0]),
                vector(11, 5, 1, BDBA, s + 1, ktb(3, 10, 0x2605), urp(5), field(2, 0, 2, 1), new byte[] {0, (byte) 0xFF}))
            .write(log);
        List<String> rows = new ArrayList<>();
        // Both resources close in reverse order, result set before session, when the loop ends or
        // an assertion throws.
        try (LogMinerSession session = LogMinerSession.openFile(log.toString(),
                new LogMinerOptions().setNoRowId(true).setNoSqlDelimiter(true));
             ResultSet rs = session.query("select SQL_REDO, SQL_UNDO, STATUS from REDO_CONTENTS"
                 + " where OPERATION in ('INSERT', 'UPDATE') order by SCN")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " | " + rs.getString(2) + " | " + rs.getInt(3));
            }
        }
        // In the expected output, the quote in O'BRIEN is doubled and the undo of the insert is a
        // DELETE by ROWID. The update has no ROWID predicate: its old NULL becomes IS NULL and the
        // 00 FF bytes become HEXTORAW. Its undo starts with a comment line before the reverse
        // UPDATE, and no statement ends with ';'.
        assertEquals(List.of(
            "INSERT INTO OBJ$74 (COL_1, COL_2)\n VALUES (2, 'O''BRIEN') | DELETE FROM OBJ$74\n WHERE ROWID = '74.4.291.5' | 3",
            "UPDATE OBJ$74\n SET COL_2 = HEXTORAW('00FF')\n WHERE COL_2 IS NULL | -- UPDATE (reverse) obj=74 scn=0x000100002001 slot=5\n"
                + "UPDATE OBJ$74\n SET COL_2 = NULL\n WHERE COL_2 = HEXTORAW('00FF') | 3"), rows);
    }
}
