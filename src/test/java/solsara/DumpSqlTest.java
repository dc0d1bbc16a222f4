/*
 * Checks SQL queries over an export dump for each DumpMode, and checks DumpValueDecoder on
 * hand-built bytes. The query test writes a dump and lists its tables into a RebuildOutput catalog
 * through the reader that matches the mode. It then opens a DumpSqliteCache over the dump, both
 * readers and the catalog, and runs statements through DumpSqlExecutor. The text helper turns each
 * result into a nested-list string, with byte arrays shown as hex.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class DumpSqlTest {

    /**
     * Runs once per DumpMode constant, each time with a fresh temporary directory.
     */
    @ParameterizedTest
    @EnumSource(DumpMode.class)
    void queriesOverDump(DumpMode mode, @TempDir Path dir) throws Exception {
        Path dump = DumpFiles.write(mode, dir);
        RebuildOutput catalog = new RebuildOutput(dump);
        // One of the two readers stays null, and the cache is given both, so the branch below
        // lists tables through whichever one was built.
        ExpReader exp = mode == DumpMode.EXP ? new ExpReader(dump) : null;
        DataPumpReader dataPump = mode == DumpMode.EXPDP ? new DataPumpReader(dump) : null;
        if (exp != null) {
            // The catalog is filled here, before the cache that takes it is opened.
            exp.listTables(catalog);
        } else {
            dataPump.listTables(catalog);
        }
        // Try-with-resources closes the cache after the last query, even when an assertion fails.
        try (DumpSqliteCache cache = new DumpSqliteCache(dump, exp, dataPump, catalog)) {
            DumpSqlExecutor executor = new DumpSqlExecutor(cache);
            // Fresh cache: only HR.DEPT is named after FROM; HR.EMP loads on the retry.
            assertEquals("[[SMITH, RESEARCH], [ALLEN, ACCOUNTING]]", text(executor.execute(
                    "select e.ENAME, d.DNAME from HR.DEPT d, HR.EMP e where d.DEPTNO = e.DEPTNO order by e.EMPNO")));
            // Select star gives the columns in dump order; the PHOTO bytes print as hex through
            // text, and null cells stay null.
            SqlResult all = executor.execute("select * from HR.EMP order by EMPNO");
            assertEquals("[EMPNO, ENAME, HIREDATE, SAL, DEPTNO, PHOTO]", all.getColumns().toString());
            assertEquals("[[7369, SMITH, 1980-12-17 00:00:00, 800.5, 20, 010203], [7499, ALLEN, null, -1.5, 10, null]]",
                    text(all));
            // A plain UPDATE and a DELETE placed behind a WITH clause must both come back as error
            // results starting with "Read-only", not as exceptions.
            for (String write : new String[] {"update HR.EMP set SAL = 0",
                    "with x as (select 1) delete from HR.EMP where EMPNO > 0 returning EMPNO"}) {
                SqlResult refused = executor.execute(write);
                assertTrue(refused.isError() && refused.getErrorMessage().startsWith("Read-only"), write);
            }
            // The count is still two after the refused writes, so neither write changed the rows.
            assertEquals("[[2]]", text(executor.execute("select count(*) from HR.EMP")));
        }
    }

    @Test
    void decodesTimestampsAndFloats() {
        ColumnInfo2 ts = new ColumnInfo2("T", 180, null, 11, 0, 0);
        assertEquals("2024-02-29 23:59:58.5", DumpValueDecoder.decode(ts, bytes(0x78, 0x7C, 2, 29, 24, 60, 59,
                0x1D, 0xCD, 0x65, 0x00), null));
        ColumnInfo2 tz = new ColumnInfo2("Z", 181, null, 13, 0, 0);
        assertEquals("2024-03-01 01:00:00 +02:00", DumpValueDecoder.decode(tz, bytes(0x78, 0x7C, 2, 29, 24, 1, 1,
                0, 0, 0, 0, 22, 60), null));
        ColumnInfo2 d = new ColumnInfo2("D", 101, null, 8, 0, 0);
        assertEquals("-2.0", DumpValueDecoder.decode(d, bytes(0x3F, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF), null));
        // number is called on raw bytes alone, with no column description.
        assertEquals("100", DumpValueDecoder.number(bytes(0xC2, 0x02)));
        assertEquals("0.05", DumpValueDecoder.number(bytes(0xC0, 0x06)));
    }

    /**
     * Success is asserted first, with the error message as the failure text, so a failed query
     * reports its own error instead of failing on its rows.
     */
    private static String text(SqlResult result) {
        assertTrue(!result.isError(), result.getErrorMessage());
        List<List<Object>> rows = new ArrayList<>();
        for (List<Object> row : result.getRows()) {
            List<Object> cells = new ArrayList<>();
            row.forEach(v -> cells.add(v instanceof byte[] ? ByteUtils.toHex((byte[]) v) : v));
            rows.add(cells);
        }
        return rows.toString();
    }

    /**
     * The cast keeps the low eight bits, so a literal such as 0xFF becomes byte -1 and arrays can
     * be written with unsigned values.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}
