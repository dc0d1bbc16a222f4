/*
 * Builds two small dump files with the same two tables and rows, one in the layout exp() writes
 * and one in the layout dataPump() writes, for the reader tests. Table names, column names, type
 * codes and row values sit in parallel arrays indexed by table and then by column, and write picks
 * the layout by mode. A null value stands for a NULL column in both layouts.
 */
package solsara;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a small exp dump and a small Data Pump dump, in the layouts ExpReader and DataPumpReader
 * describe, holding HR.DEPT (DEPTNO, DNAME) and HR.EMP (EMPNO, ENAME, HIREDATE, SAL, DEPTNO, PHOTO).
 */
final class DumpFiles {
    private static final String[] TABLES = {"DEPT", "EMP"};
    private static final String[][] NAMES = {{"DEPTNO", "DNAME"}, {"EMPNO", "ENAME", "HIREDATE", "SAL", "DEPTNO", "PHOTO"}};
    /**
     * Per-column type codes parallel to NAMES; exp() writes extra header bytes for type 1, and
     * both writers add a zero after each type 113 value.
     */
    private static final int[][] TYPES = {{2, 1}, {2, 1, 12, 2, 2, 113}};
    /** 10, 20, 7369, 7499, 800.5, -1.5 in NUMBER form; 1980-12-17 as DATE. */
    private static final List<List<List<byte[]>>> ROWS = List.of(
            List.of(Arrays.asList(b(0xC1, 0x0B), s("ACCOUNTING")), Arrays.asList(b(0xC1, 0x15), s("RESEARCH"))),
            List.of(Arrays.asList(b(0xC2, 0x4A, 0x46), s("SMITH"), b(0x77, 0xB4, 12, 17, 1, 1, 1), b(0xC2, 9, 1, 0x33),
                            b(0xC1, 0x15), b(1, 2, 3)),
                    Arrays.asList(b(0xC2, 0x4B, 0x64), s("ALLEN"), null, b(0x3E, 0x64, 0x33, 0x66), b(0xC1, 0x0B), null)));

    private DumpFiles() {
    }

    static Path write(DumpMode mode, Path dir) throws IOException {
        // EXP mode writes hr.dmp, and any other mode writes hr_dp.dmp.
        Path file = dir.resolve(mode == DumpMode.EXP ? "hr.dmp" : "hr_dp.dmp");
        Files.write(file, mode == DumpMode.EXP ? exp() : dataPump());
        return file;
    }

    private static byte[] exp() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(b(3, 0x03, 0x69));
        out.writeBytes(s("EXPORT:V11.02.00\nDSYSTEM\nRUSERS\n8192\nCONNECT HR\n"));
        for (int t = 0; t < TABLES.length; t++) {
            String cols = "\"" + String.join("\", \"", NAMES[t]) + "\"";
            out.writeBytes(s("TABLE \"" + TABLES[t] + "\"\nCREATE TABLE \"" + TABLES[t] + "\" (...)\nINSERT INTO \""
                    + TABLES[t] + "\" (" + cols + ") VALUES (:1)\n"));
            // Column count, then each column's type and 22 as little-endian shorts; type 1 columns
            // add 873 and a byte 1.
            u16le(out, TYPES[t].length);
            for (int type : TYPES[t]) {
                u16le(out, type);
                u16le(out, 22);
                if (type == 1) {
                    u16le(out, 873);
                    out.write(1);
                }
            }
            for (List<byte[]> row : ROWS.get(t)) {
                for (int c = 0; c < row.size(); c++) {
                    byte[] v = row.get(c);
                    // Each value is its length as a short, or 0xFFFE for null, followed by its
                    // bytes.
                    u16le(out, v == null ? 0xFFFE : v.length);
                    if (v != null) {
                        out.writeBytes(v);
                        if (TYPES[t][c] == 113) {
                            u16le(out, 0);
                        }
                    }
                }
                // A zero short ends each row, and 0xFFFF ends the table.
                u16le(out, 0);
            }
            u16le(out, 0xFFFF);
        }
        // Trailing statements after the last table, closed by EXIT.
        out.writeBytes(s("CREATE INDEX \"EMP_IX\" ON \"EMP\" (\"EMPNO\")\nEXIT\n"));
        return out.toByteArray();
    }

    private static byte[] dataPump() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 4096 zero bytes reserve room for the head patched in at the end.
        out.writeBytes(new byte[4096]);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><ROWSET>");
        for (int t = 0; t < TABLES.length; t++) {
            int start = out.size();
            for (List<byte[]> row : ROWS.get(t)) {
                // Each row starts with byte 0x3C, and each value with a one-byte length, 0xFF for
                // null.
                out.write(0x3C);
                for (int c = 0; c < row.size(); c++) {
                    byte[] v = row.get(c);
                    out.write(v == null ? 0xFF : v.length);
                    if (v != null) {
                        out.writeBytes(v);
                        if (TYPES[t][c] == 113) {
                            out.write(0);
                        }
                    }
                }
            }
            // The XML master table gives each table's owner, name and columns, and the offset and
            // length of its rows in the file.
            xml.append("<ROW><TABLE_T><SCHEMA_OBJ><OWNER_NAME>HR</OWNER_NAME><NAME>").append(TABLES[t])
                    .append("</NAME></SCHEMA_OBJ><COL_LIST>");
            for (int c = 0; c < NAMES[t].length; c++) {
                xml.append("<COL_LIST_ITEM><NAME>").append(NAMES[t][c]).append("</NAME><TYPE_NUM>").append(TYPES[t][c])
                        .append("</TYPE_NUM><LENGTH>22</LENGTH></COL_LIST_ITEM>");
            }
            xml.append("</COL_LIST><DUMP_POSITION>").append(start).append("</DUMP_POSITION><DUMP_LENGTH>")
                    .append(out.size() - start).append("</DUMP_LENGTH></TABLE_T></ROW>");
        }
        byte[] master = s(xml.append("</ROWSET>").toString());
        byte[] file = out.toByteArray();
        // The XML goes right after the row data; its offset and length are each stored in the head
        // as two big-endian bytes, which holds while both stay under 65536.
        long masterOffset = file.length;
        byte[] head = {3, 1, 0x03, 0x69, 0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, (byte) (masterOffset >> 8), (byte) masterOffset,
                0, 0, 0, 0, 0, 0, (byte) (master.length >> 8), (byte) master.length};
        // The head overwrites the start of the zero area, then a version string goes in at 24 and
        // a platform string at 56.
        System.arraycopy(head, 0, file, 0, head.length);
        System.arraycopy(s("11.02.00.04.00"), 0, file, 24, 14);
        System.arraycopy(s("x86_64/Linux 2.4.xx"), 0, file, 56, 19);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(file);
        all.writeBytes(master);
        return all.toByteArray();
    }

    private static void u16le(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        // Low byte first; write keeps only the low 8 bits, so v >> 8 gives the high byte.
        out.write(v >> 8);
    }

    private static byte[] s(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] b(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}
