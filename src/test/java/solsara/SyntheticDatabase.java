package solsara;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a small database for tests: a SYSTEM datafile (rfile 1, TS 0) with the file header, the
 * bootstrap$ segment, the C_OBJ# cluster (tab$, col$), the C_USER# cluster (user$), obj$ and
 * props$, lob$ and ind$; and a USERS datafile (rfile 4, TS 4) holding the tables SCOTT.EMP and SCOTT.BIG, and
 * SCOTT.DOCS (ID NUMBER, DOC CLOB, PIC BLOB) with the LOB index and LOB data blocks of LobBlocks. Little
 * endian, 8 KiB blocks, version 11.2, database TESTDB, character set AL32UTF8.
 */
public final class SyntheticDatabase {

    static final int BLOCK_SIZE = 8192;
    static final String EMP_OBJ = "1001";
    /** The rows of SCOTT.EMP (ID NUMBER, NAME VARCHAR2(20) NOT NULL, HIRED DATE, SALARY NUMBER(8,2)). */
    static final byte[][] EMP_ROWS = {
        row(num(1), text("Zoë"), SyntheticBlocks.date(1980, 12, 17, 10, 46, 0), num(-42)),
        row(num(2), text("Bob"), null, num(1500)),
        row(num(3), text("Ann"), SyntheticBlocks.date(2024, 2, 29, 0, 0, 0), null),
    };
    /** SCOTT.BIG (N NUMBER) holds the numbers 1 to BIG_ROWS, past the unlicensed row cap. */
    static final int BIG_ROWS = 10_050;
    /** A deleted row of SCOTT.EMP (flag 0x3C). */
    static final byte[] EMP_DELETED = deleted(row(num(4), text("Gone"), null, num(7)));
    /** SCOTT.DOCS row 1: an in-row CLOB and a BLOB in a LOB block; row 2: a CLOB reached through the LOB index. */
    static final String DOC_IN_ROW = "kept in the row: ünïcode";
    static final String DOC_OUT_OF_ROW = "stored out of row, found through the LOB index";
    static final byte[] PIC = new byte[300];

    static {
        for (int i = 0; i < PIC.length; i++) {
            PIC[i] = (byte) (i * 7);
        }
    }

    private SyntheticDatabase() {
    }

    /** Writes system01.dbf and users01.dbf into dir and returns their paths. */
    public static String[] write(Path dir) throws IOException {
        // users01.dbf: EMP at block 2, BIG at 4, then DOCS and the LOB index and LOB data blocks
        int docs = 5 + (BIG_ROWS + 799) / 800;
        int lobs = docs + 2;
        Datafile sys = new Datafile(1, 0, 18);
        sys.segment(2, 59, List.of(List.of(List.of(
            bootstrap(0, 2, "CREATE CLUSTER C_OBJ#(\"OBJ#\" NUMBER) PCTFREE 5 STORAGE (  INITIAL 136K OBJNO 2 EXTENTS (FILE 1 BLOCK 4)) SIZE 800"),
            bootstrap(1, 10, "CREATE CLUSTER C_USER#(\"USER#\" NUMBER) STORAGE (  OBJNO 10 EXTENTS (FILE 1 BLOCK 6)) SIZE 372"),
            bootstrap(2, 18, "CREATE TABLE OBJ$(\"OBJ#\" NUMBER NOT NULL) STORAGE (  OBJNO 18 EXTENTS (FILE 1 BLOCK 8))"),
            bootstrap(3, 4, "CREATE TABLE TAB$(\"OBJ#\" NUMBER NOT NULL) STORAGE (  OBJNO 4 TABNO 1) CLUSTER C_OBJ#(OBJ#)"),
            bootstrap(4, 21, "CREATE TABLE COL$(\"OBJ#\" NUMBER NOT NULL) STORAGE (  OBJNO 21 TABNO 2) CLUSTER C_OBJ#(OBJ#)"),
            bootstrap(5, 22, "CREATE TABLE USER$(\"USER#\" NUMBER NOT NULL) STORAGE (  OBJNO 22 TABNO 1) CLUSTER C_USER#(USER#)")))));
        // C_OBJ#: key rows obj# 98 (PROPS$) and 1001 (EMP); tab$ and col$ rows point at their key
        sys.segment(4, 2, List.of(List.of(
            List.of(key(98), key(1001), key(1002), key(1003), key(151), key(19)),
            List.of(tab(0, 98, 0, 1, 10, 3), tab(1, 1001, 4, 4, 2, 4), tab(2, 1002, 4, 4, 4, 1), tab(3, 1003, 4, 4, docs, 3),
                tab(4, 151, 0, 1, 12, 10), tab(5, 19, 0, 1, 14, 6)),
            List.of(col(0, 1, "NAME", 1, 128, 0, 0, 0), col(0, 2, "VALUE$", 1, 4000, 0, 0, 0),
                col(0, 3, "COMMENT$", 1, 4000, 0, 0, 0),
                col(1, 1, "ID", 2, 22, 0, 0, 0), col(1, 2, "NAME", 1, 20, 0, 0, 1),
                col(1, 3, "HIRED", 12, 7, 0, 0, 0), col(1, 4, "SALARY", 2, 22, 8, 2, 0),
                col(2, 1, "N", 2, 22, 0, 0, 0),
                col(3, 1, "ID", 2, 22, 0, 0, 0), col(3, 2, "DOC", 112, 4000, 0, 0, 0), col(3, 3, "PIC", 113, 4000, 0, 0, 0),
                col(4, 1, "OBJ#", 2, 22, 0, 0, 0), col(4, 2, "COL#", 2, 22, 0, 0, 0), col(4, 3, "INTCOL#", 2, 22, 0, 0, 0),
                col(4, 4, "LOBJ#", 2, 22, 0, 0, 0), col(4, 5, "PART#", 2, 22, 0, 0, 0), col(4, 6, "IND#", 2, 22, 0, 0, 0),
                col(4, 7, "TS#", 2, 22, 0, 0, 0), col(4, 8, "FILE#", 2, 22, 0, 0, 0), col(4, 9, "BLOCK#", 2, 22, 0, 0, 0),
                col(4, 10, "CHUNK", 2, 22, 0, 0, 0),
                col(5, 1, "BO#", 2, 22, 0, 0, 0), col(5, 2, "OBJ#", 2, 22, 0, 0, 0), col(5, 3, "DATAOBJ#", 2, 22, 0, 0, 0),
                col(5, 4, "TS#", 2, 22, 0, 0, 0), col(5, 5, "FILE#", 2, 22, 0, 0, 0), col(5, 6, "BLOCK#", 2, 22, 0, 0, 0)))));
        sys.segment(6, 10, List.of(List.of(
            List.of(key(0), key(100)),
            List.of(user(0, "SYS"), user(1, "SCOTT")))));
        sys.segment(8, 18, List.of(List.of(List.of(
            obj(98, 98, 0, "PROPS$"), obj(1001, 1001, 100, "EMP"), obj(1002, 1002, 100, "BIG"), obj(1003, 1003, 100, "DOCS"),
            obj(151, 151, 0, "LOB$"), obj(19, 19, 0, "IND$")))));
        sys.segment(10, 98, List.of(List.of(List.of(
            row(text("NLS_CHARACTERSET"), text("AL32UTF8"), text("Character set")),
            row(text("NLS_NCHAR_CHARACTERSET"), text("AL16UTF16"), text("NCHAR Character set"))))));
        // lob$ (OBJ#, COL#, INTCOL#, LOBJ#, PART#, IND#, TS#, FILE#, BLOCK#, CHUNK) and ind$ (BO#, OBJ#,
        // DATAOBJ#, TS#, FILE#, BLOCK#: the cluster key first, as DbRecoverer.recoverSystemTables lists them):
        // both LOB columns of DOCS use the one LOB index of LobBlocks
        sys.segment(12, 151, List.of(List.of(List.of(
            row(num(1003), num(2), num(2), num(1004), num(0), num(1005), num(4), num(4), num(lobs), num(1)),
            row(num(1003), num(3), num(3), num(1006), num(0), num(1007), num(4), num(4), num(lobs), num(1))))));
        sys.segment(14, 19, List.of(List.of(List.of(
            row(num(1003), num(1005), num(1005), num(4), num(4), num(lobs)),
            row(num(1003), num(1007), num(1007), num(4), num(4), num(lobs))))));
        // a cluster (obj 60) whose first key row is deleted: its one member row points at key slot 1
        sys.segment(16, 60, List.of(List.of(
            List.of(deleted(key(5)), key(7)),
            List.of(member(1, text("SEVEN"))))));
        List<List<List<byte[]>>> big = new ArrayList<>();
        for (int n = 1; n <= BIG_ROWS; n += 800) {
            List<byte[]> rows = new ArrayList<>();
            for (int i = n; i < n + 800 && i <= BIG_ROWS; i++) {
                rows.add(row(num(i)));
            }
            big.add(List.of(rows));
        }
        Datafile users = new Datafile(4, 4, lobs + 7);
        List<byte[]> emp = new ArrayList<>(List.of(EMP_ROWS));
        emp.add(EMP_DELETED);
        users.segment(2, 1001, List.of(List.of(emp)));
        users.segment(4, 1002, big);
        byte[] picBlock = LobBlocks.dbaArray(LobBlocks.rdba(4, lobs + 6), PIC.length);
        users.segment(docs, 1003, List.of(List.of(List.of(
            row(num(1), LobBlocks.locator(2, LobBlocks.ID_A, LobBlocks.inRow(utf16(DOC_IN_ROW))), LobBlocks.locator(1, LobBlocks.ID_C, picBlock)),
            row(num(2), LobBlocks.locator(2, LobBlocks.ID_B, null), null)))));
        LobBlocks.lobSegment(users.blocks, 4, lobs, utf16("the leftmost leaf's LOB"), utf16(DOC_OUT_OF_ROW), PIC);
        String[] paths = {dir.resolve("system01.dbf").toString(), dir.resolve("users01.dbf").toString()};
        sys.write(Path.of(paths[0]));
        users.write(Path.of(paths[1]));
        return paths;
    }

    /** One datafile: block 0 blank, block 1 the file header, segments placed at given blocks. */
    static final class Datafile {
        private final int rfile;
        private final ByteBuffer[] blocks;

        Datafile(int rfile, int ts, int blockCount) {
            this.rfile = rfile;
            this.blocks = new ByteBuffer[blockCount];
            for (int i = 0; i < blockCount; i++) {
                blocks[i] = ByteBuffer.allocate(BLOCK_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            }
            ByteBuffer h = blocks[1];
            h.put(0, (byte) 0x0B).put(1, (byte) 0xA2).putInt(4, rdba(1));
            h.putInt(20, 0x0B200300).putInt(24, 0x0B200000);
            h.put(32, "TESTDB".getBytes(StandardCharsets.US_ASCII));
            h.putInt(44, blockCount).putInt(48, BLOCK_SIZE).putShort(52, (short) rfile);
            h.putInt(96, rfile == 1 ? (1 << 22) | 2 : 0).putInt(332, ts).putInt(368, rfile);
            for (int i = 2; i < blockCount; i++) {
                blocks[i].put(1, (byte) 0xA2).putInt(4, rdba(i));
            }
        }

        /**
         * An MSSM segment header at block b whose one extent is b and the data blocks after it,
         * one per element of blocks; each holds the given tables (more than one for a cluster:
         * table 0 holds the keys).
         */
        void segment(int b, long objId, List<List<List<byte[]>>> dataBlocks) {
            blocks[b].put(0, (byte) 0x10).putInt(60, rdba(b + dataBlocks.size())).putInt(92, 1)
                .putInt(100, (int) objId).putInt(108, rdba(b)).putInt(112, 1 + dataBlocks.size());
            for (int i = 0; i < dataBlocks.size(); i++) {
                dataBlock(blocks[b + 1 + i], objId, dataBlocks.get(i));
            }
        }

        private static void dataBlock(ByteBuffer data, long objId, List<List<byte[]>> tables) {
            data.put(0, (byte) 6).put(20, (byte) 1).putInt(24, (int) objId).put(36, (byte) 2);
            int h = 44 + 2 * 24;
            int rowCount = tables.stream().mapToInt(List::size).sum();
            int dir = h + 14 + 4 * tables.size();
            data.put(h + 1, (byte) tables.size()).putShort(h + 2, (short) (dir + 2 * rowCount - h));
            int slot = 0;
            int end = BLOCK_SIZE - 4;
            for (int t = 0; t < tables.size(); t++) {
                data.putShort(h + 14 + 4 * t, (short) slot).putShort(h + 16 + 4 * t, (short) tables.get(t).size());
                for (byte[] r : tables.get(t)) {
                    end -= r.length;
                    data.position(end);
                    data.put(r);
                    data.putShort(dir + 2 * slot++, (short) (end - h));
                }
            }
        }

        void write(Path file) throws IOException {
            try (OutputStream out = Files.newOutputStream(file)) {
                for (ByteBuffer b : blocks) {
                    out.write(b.array());
                }
            }
        }

        private int rdba(int block) {
            return (rfile << 22) | block;
        }
    }

    static byte[] row(byte[]... columns) {
        return SyntheticBlocks.row(columns);
    }

    static byte[] deleted(byte[] row) {
        row[0] |= 0x10;
        return row;
    }

    static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16BE);
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Oracle NUMBER of an integer. */
    static byte[] num(long v) {
        if (v == 0) {
            return new byte[] {(byte) 0x80};
        }
        List<Integer> digits = new ArrayList<>();
        for (long a = Math.abs(v); a > 0; a /= 100) {
            digits.add(0, (int) (a % 100));
        }
        int exp = digits.size() - 1;
        while (digits.get(digits.size() - 1) == 0) {
            digits.remove(digits.size() - 1);
        }
        boolean neg = v < 0;
        byte[] out = new byte[1 + digits.size() + (neg ? 1 : 0)];
        out[0] = (byte) (neg ? 0x3E - exp : 0xC1 + exp);
        for (int i = 0; i < digits.size(); i++) {
            out[1 + i] = (byte) (neg ? 101 - digits.get(i) : digits.get(i) + 1);
        }
        if (neg) {
            out[out.length - 1] = 102;
        }
        return out;
    }

    private static byte[] bootstrap(int line, int obj, String sql) {
        return row(num(line), num(obj), text(sql));
    }

    /** A cluster key row: flag 0xAC, its columns from offset 19. */
    private static byte[] key(long value) {
        byte[] k = num(value);
        byte[] r = new byte[20 + k.length];
        r[0] = (byte) 0xAC;
        r[2] = 1;
        r[19] = (byte) k.length;
        System.arraycopy(k, 0, r, 20, k.length);
        return r;
    }

    /** A cluster member row (flag 0x6C) of key slot keySlot: its own columns from offset 4. */
    private static byte[] member(int keySlot, byte[]... columns) {
        byte[] plain = row(columns);
        byte[] r = new byte[plain.length + 1];
        r[0] = 0x6C;
        r[2] = plain[2];
        r[3] = (byte) keySlot;
        System.arraycopy(plain, 3, r, 4, plain.length - 3);
        return r;
    }

    /** tab$ (DATAOBJ#, TS#, FILE#, BLOCK#, BOBJ#, TAB#, COLS, ...), the segment header's place. */
    private static byte[] tab(int keySlot, long dataObj, int ts, int file, int block, int cols) {
        byte[][] c = new byte[30][];
        c[0] = num(dataObj);
        c[1] = num(ts);
        c[2] = num(file);
        c[3] = num(block);
        c[6] = num(cols);
        c[27] = num(cols);
        c[28] = num(0);
        return member(keySlot, c);
    }

    /** col$ (COL#, SEGCOL#, SEGCOLLENGTH, OFFSET, NAME, TYPE#, LENGTH, FIXEDSTORAGE, PRECISION#, SCALE, NULL$, ...). */
    private static byte[] col(int keySlot, int colNo, String name, int type, int length, int precision, int scale, int notNull) {
        byte[][] c = new byte[17][];
        c[0] = num(colNo);
        c[1] = num(colNo);
        c[2] = num(length);
        c[3] = num(0);
        c[4] = text(name);
        c[5] = num(type);
        c[6] = num(length);
        c[7] = num(0);
        c[8] = precision > 0 ? num(precision) : null;
        c[9] = precision > 0 ? num(scale) : null;
        c[10] = num(notNull);
        c[13] = num(colNo);
        c[14] = num(0);
        c[15] = type == 1 ? num(873) : null;
        c[16] = type == 1 ? num(1) : null;
        return member(keySlot, c);
    }

    /** user$ (NAME, TYPE#, ..., LCOUNT): a user, type 1. */
    private static byte[] user(int keySlot, String name) {
        byte[][] c = new byte[16][];
        c[0] = text(name);
        c[1] = num(1);
        c[15] = num(0);
        return member(keySlot, c);
    }

    /** obj$ (OBJ#, DATAOBJ#, OWNER#, NAME, NAMESPACE, SUBNAME, TYPE#, ...): a table, type 2. */
    private static byte[] obj(long obj, long dataObj, long owner, String name) {
        byte[] time = SyntheticBlocks.date(2024, 1, 2, 3, 4, 5);
        return row(num(obj), num(dataObj), num(owner), text(name), num(1), null, num(2), time, time, time, num(1));
    }
}
