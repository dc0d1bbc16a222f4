package solsara;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A little-endian LOB datafile for tests (rfile 5, TS 7, 8 KiB blocks) and the SQLite row of its
 * LOB column: block 2 the LOB index segment header, 3 a branch root whose leftmost child is leaf 4
 * and whose key (LOB B, page 0) points at leaf 5, leaves 4 and 5 (chained) holding the page-0
 * rows of LOBs A and B, and LOB data blocks 6 (A), 7 (B), 8 (C, reached through the DBA array of
 * its locator), 9 a data block of table TABLE_OBJ holding the given rows. Locators, inodes and
 * index rows are big-endian.
 */
final class LobBlocks {
    static final int RFILE = 5;
    static final int TS = 7;
    static final long TABLE_OBJ = 3001;
    static final int BLOCK_SIZE = 8192;
    static final byte[] ID_A = id(0xA1);
    static final byte[] ID_B = id(0xB2);
    static final byte[] ID_C = id(0xC3);
    private static final int H = 44 + 2 * 24;

    private LobBlocks() {
    }

    /** Writes the file, registers it as the data-file list and fills dbr_lob_info for columns 1-3 of TABLE_OBJ. */
    static String write(Path dir, byte[] a, byte[] b, byte[] c, byte[]... rows) throws Exception {
        ByteBuffer[] blocks = new ByteBuffer[10];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = ByteBuffer.allocate(BLOCK_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        }
        lobSegment(blocks, RFILE, 2, a, b, c);
        table(blocks[9], rows);
        Path file = dir.resolve("lob01.dbf");
        try (OutputStream out = Files.newOutputStream(file)) {
            for (ByteBuffer blk : blocks) {
                out.write(blk.array());
            }
        }
        FileSettings fs = new FileSettings();
        fs.name = file.toString();
        fs.rfileNo = RFILE;
        fs.tablespaceNo = TS;
        fs.blockSize = BLOCK_SIZE;
        fs.fileOffset = 0;
        AppConfig.dataFiles = new ArrayList(java.util.List.of(fs));
        AppConfig.sqlitePath = dir.resolve("lobs").toString();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + AppConfig.sqlitePath + ".db");
             Statement st = conn.createStatement()) {
            st.execute(AppConfig.LOB_INFO_TABLE_SQL);
            for (int col = 1; col <= 3; col++) {
                st.execute("insert into dbr_lob_info values (" + TABLE_OBJ + ", " + col + ", " + TS + ", " + RFILE + ", 1, " + TS + ", " + RFILE + ", 2)");
            }
        }
        return fs.name;
    }

    /**
     * Blocks first to first + 6 of relative file rfile: the LOB index segment header, the branch
     * root, leaves of A and B, LOB data blocks of A, B and C (as blocks 2-8 of the class comment).
     */
    static void lobSegment(ByteBuffer[] blocks, int rfile, int first, byte[] a, byte[] b, byte[] c) {
        blocks[first].put(0, (byte) 0x10);
        index(blocks[first + 1], 1, rdba(rfile, first + 2), 28);
        ByteBuffer key = at(blocks[first + 1], 200, 28).putInt(rdba(rfile, first + 3)).put((byte) 10).put(ID_B).put((byte) 4);
        key.order(ByteOrder.BIG_ENDIAN).putInt(0);
        leaf(blocks[first + 2], rdba(rfile, first + 3), ID_A, a.length, rdba(rfile, first + 4));
        leaf(blocks[first + 3], 0, ID_B, b.length, rdba(rfile, first + 5));
        data(blocks[first + 4], ID_A, a);
        data(blocks[first + 5], ID_B, b);
        data(blocks[first + 6], ID_C, c);
    }

    /** The 20-byte locator header (type 1 BLOB, 2 CLOB) followed by the inode, if any. */
    static byte[] locator(int type, byte[] lobId, byte[] inode) {
        ByteBuffer l = ByteBuffer.allocate(20 + (inode == null ? 0 : inode.length));
        l.putShort((short) (l.capacity() - 2)).putShort((short) 1).put((byte) type).put((byte) 0x0C).putShort((short) 0x8000);
        l.putShort((short) (type == 1 ? 1 : 2)).put(lobId);
        if (inode != null) {
            l.put(inode);
        }
        return l.array();
    }

    /** An inode (flag 0x09 valid, data in row) holding the data itself. */
    static byte[] inRow(byte[] data) {
        return inode(0x09, 0, data.length, data);
    }

    /** An inode (flag 0x05 valid, inode in row) whose one DBA is LOB C's block. */
    static byte[] dbaArrayOfC(int length) {
        return dbaArray(rdba(8), length);
    }

    /** An inode (flag 0x05 valid, inode in row) whose one DBA is dba. */
    static byte[] dbaArray(int dba, int length) {
        return inode(0x05, 0, length, ByteBuffer.allocate(4).putInt(dba).array());
    }

    private static byte[] inode(int flag, int blocks, int bytes, byte[] tail) {
        ByteBuffer i = ByteBuffer.allocate(16 + tail.length);
        i.putShort((short) (14 + tail.length)).put((byte) flag).put((byte) 0).putInt(blocks).putShort((short) bytes);
        return i.put(new byte[6]).put(tail).array();
    }

    private static ByteBuffer at(ByteBuffer blk, int entry, int table) {
        blk.putShort(H + table, (short) entry);
        ByteBuffer e = blk.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        e.position(H + entry);
        return e;
    }

    private static void index(ByteBuffer blk, int level, int leftOrNext, int table) {
        blk.put(0, (byte) 6).put(20, (byte) 2).putInt(24, 3002).put(36, (byte) 2);
        blk.put(H, (byte) level).putShort(H + 8, (short) 1).putInt(H + (table == 28 ? 16 : 20), leftOrNext);
    }

    private static void leaf(ByteBuffer blk, int next, byte[] lobId, int bytes, int dba) {
        index(blk, 0, next, 36);
        ByteBuffer e = at(blk, 200, 36).put((byte) 0).put((byte) 0);
        e.put(inode(0x01, 0, bytes, ByteBuffer.allocate(16).putInt(dba).array()));
        e.put((byte) 10).put(lobId).put((byte) 4).order(ByteOrder.BIG_ENDIAN).putInt(0);
    }

    private static void data(ByteBuffer blk, byte[] lobId, byte[] content) {
        blk.put(0, (byte) 0x28).putInt(20, 3002).put(24, lobId).putInt(44, 0).putInt(48, content.length);
        blk.put(56, content);
    }

    /** A table data block (one table, MSSM, 2 ITLs) of TABLE_OBJ, as SyntheticBlocks writes them. */
    private static void table(ByteBuffer blk, byte[][] rows) {
        blk.put(0, (byte) 6).putInt(4, rdba(9)).put(20, (byte) 1).putInt(24, (int) TABLE_OBJ).put(36, (byte) 2);
        int dirEnd = H + 18 + 2 * rows.length;
        blk.put(H + 1, (byte) 1).putShort(H + 2, (short) (dirEnd - H)).putShort(H + 16, (short) rows.length);
        int end = BLOCK_SIZE - 4;
        for (int i = 0; i < rows.length; i++) {
            end -= rows[i].length;
            blk.put(end, rows[i]).putShort(H + 18 + 2 * i, (short) (end - H));
        }
    }

    private static byte[] id(int last) {
        byte[] id = new byte[10];
        id[3] = 1;
        id[9] = (byte) last;
        return id;
    }

    static int rdba(int block) {
        return rdba(RFILE, block);
    }

    static int rdba(int rfile, int block) {
        return (rfile << 22) | block;
    }

    static String hex(byte[] b) {
        return HexUtil.bytes2HexString(b);
    }
}
