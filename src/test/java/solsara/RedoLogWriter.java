/*
 * Builds the byte image of a small redo log for the parser and dump tests. sample() puts five
 * records together from small builders: field writes little-endian values at given offsets, vector
 * wraps fields behind a 32-byte header and a length list, and undo, ktb, irp and urp are
 * fixed-shape fields built on them. record() adds a record header and queues the record, and
 * write() packs the queue into blocks, fills the two header blocks and sets each block's checksum.
 * Records must all be added before write, which reads them in insertion order.
 */
package solsara;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes a small little-endian redo log (512-byte blocks, version 19) by the layout
 * DumpFileReader and RedoLogParser read: file header block, redo header block, one LWN of records
 * from block 2 on, then an all-zero block that ends the redo.
 */
final class RedoLogWriter {

    static final int BLOCK = 512;
    static final String DB_NAME = "TESTDB";
    static final long DBID = 0x12345678L;
    static final int THREAD = 1;
    static final int SEQUENCE = 7;
    static final long FIRST_SCN = 0x100002000L;
    static final long FIRST_TIME = 30_000_000L;

    static final int OBJ = 74;
    static final int BDBA = 0x01000123;

    /**
     * Records in insertion order; whether this list is empty decides if the next record gets the
     * long first-record header.
     */
    private final List<byte[]> records = new ArrayList<>();

    /**
     * Transaction 0x0003.00a.00002605 on obj# 74 inserts (7369, 'SMITH'), updates column 1 to
     * 'JONES', deletes the row and commits (SCNs FIRST_SCN+0..3); transaction 0x0004.001.00000010
     * begins at FIRST_SCN+4 and inserts a row with a 400-byte column (a record spanning two blocks)
     * without committing.
     */
    static RedoLogWriter sample() {
        // The same three-byte number is column 0 of both inserts and of the undo that restores the
        // deleted row.
        byte[] number = {(byte) 0xC2, 0x4A, 0x46};
        long s = FIRST_SCN;
        return new RedoLogWriter()
            .record(s, 1, vector(5, 2, 21, 0x00C00077, s, field(32, 0, 2, 10, 4, 4, 0x2605, 16, 2, 0x12, 18, 2, 100)),
                undo(3, 10, 0x2605, true, field(20, 0, 4, BDBA, 10, 1, 3, 16, 2, 5)),
                vector(11, 2, 1, BDBA, s, ktb(3, 10, 0x2605), irp(5, 2), number, text("SMITH")))
            .record(s + 1, 1, undo(3, 10, 0x2605, false, urp(5), field(2, 0, 2, 1), text("SMITH")),
                vector(11, 5, 1, BDBA, s + 1, ktb(3, 10, 0x2605), urp(5), field(2, 0, 2, 1), text("JONES")))
            .record(s + 2, 1, undo(3, 10, 0x2605, false, irp(5, 2), number, text("JONES")),
                vector(11, 3, 1, BDBA, s + 2, ktb(3, 10, 0x2605), field(20, 0, 4, BDBA, 10, 1, 3, 16, 2, 5)))
            .record(s + 3, 1, vector(5, 4, 21, 0x00C00077, s + 3, field(20, 0, 2, 10, 4, 4, 0x2605, 16, 1, 0x02)))
            .record(s + 4, 1, vector(5, 2, 23, 0x00C00080, s + 4, field(32, 0, 2, 1, 4, 4, 0x10, 16, 2, 0x12)),
                undo(4, 1, 0x10, true, field(20, 0, 4, BDBA, 10, 1, 3, 16, 2, 6)),
                vector(11, 2, 1, BDBA, s + 4, ktb(4, 1, 0x10), irp(6, 2), number, text("X".repeat(400))));
    }

    /**
     * Builds a 5.1 vector: a 20-byte field with the begin flag 0x08 at 4 and usn, slot and sqn at
     * 8, 10 and 12; a field holding OBJ twice; a ktb field; then the given row fields. Its class
     * is 16 + 2 * usn, so usn 3 gives 22 and usn 4 gives 24.
     */
    static byte[] undo(int usn, int slot, long sqn, boolean begin, byte[]... row) {
        byte[][] fields = new byte[3 + row.length][];
        fields[0] = field(20, 4, 2, begin ? 0x08 : 0, 8, 2, usn, 10, 2, slot, 12, 4, sqn);
        fields[1] = field(24, 0, 4, OBJ, 4, 4, OBJ);
        fields[2] = ktb(usn, slot, sqn);
        System.arraycopy(row, 0, fields, 3, row.length);
        return vector(5, 1, 16 + 2 * usn, 0x00C00077, FIRST_SCN, fields);
    }

    /**
     * 24-byte field with 0x01 at byte 0 and the usn, slot and sqn of the transaction at 4, 6 and
     * 8.
     */
    static byte[] ktb(int usn, int slot, long sqn) {
        return field(24, 0, 1, 0x01, 4, 2, usn, 6, 2, slot, 8, 4, sqn);
    }

    /**
     * 48-byte field with the block address, 0x2C at 16, the column count at 18 and the row slot at
     * 42.
     */
    static byte[] irp(int slot, int columns) {
        return field(48, 0, 4, BDBA, 10, 1, 2, 16, 1, 0x2C, 18, 1, columns, 42, 2, slot);
    }

    /**
     * 28-byte field with the block address, the slot at 20 and a one-byte 1 at 23; the column
     * count at 18 is fixed at 2.
     */
    static byte[] urp(int slot) {
        return field(28, 0, 4, BDBA, 10, 1, 5, 16, 1, 0x2C, 18, 1, 2, 20, 2, slot, 23, 1, 1);
    }

    /** Adds a redo record holding the given change vectors. */
    RedoLogWriter record(long scn, int subScn, byte[]... vectors) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] v : vectors) {
            body.writeBytes(v);
        }
        // Only the first record gets a 68-byte header, which also carries the first-record fields
        // set below; every later record has 24 bytes.
        int header = records.isEmpty() ? 68 : 24;
        byte[] rec = new byte[header + body.size()];
        ByteOrderCodec.writeUInt32Le(rec, 0, rec.length);
        // The first record is marked 0x05 at byte 4, every later one 0x01.
        rec[4] = (byte) (records.isEmpty() ? 0x05 : 0x01);
        // The SCN is split: the high 16 bits at 6 and the low 32 at 8, so FIRST_SCN 0x100002000
        // gives 0x0001 and 0x00002000.
        ByteOrderCodec.writeUShortLe(rec, 6, (int) (scn >>> 32));
        ByteOrderCodec.writeUInt32Le(rec, 8, scn);
        ByteOrderCodec.writeUShortLe(rec, 12, subScn);
        if (header == 68) {
            // Fields only the first record carries: 1 at 26, the six-byte SCN at 40 and FIRST_TIME
            // at 64.
            ByteOrderCodec.writeUShortLe(rec, 26, 1);
            scn(rec, 40, scn);
            ByteOrderCodec.writeUInt32Le(rec, 64, FIRST_TIME);
        }
        System.arraycopy(body.toByteArray(), 0, rec, header, body.size());
        records.add(rec);
        return this;
    }

    /** A change vector (32-byte header) with its fields, each padded to 4 bytes. */
    static byte[] vector(int layer, int op, int cls, int dba, long scn, byte[]... fields) {
        // The list holds a u16 total plus one u16 length per field; (list + 2) & ~3 rounds this
        // even size up to a multiple of 4, so one field takes 4 bytes, two take 8 (6 rounded up)
        // and three take 8.
        int list = 2 + 2 * fields.length;
        int size = 32 + ((list + 2) & ~3);
        for (byte[] f : fields) {
            // Each field is padded to 4 bytes, so "SMITH" takes 8.
            size += (f.length + 3) & ~3;
        }
        byte[] v = new byte[size];
        v[0] = (byte) layer;
        v[1] = (byte) op;
        ByteOrderCodec.writeUShortLe(v, 2, cls);
        ByteOrderCodec.writeUShortLe(v, 4, 4);
        ByteOrderCodec.writeUInt32Le(v, 8, dba);
        scn(v, 12, scn);
        v[20] = 1;
        v[21] = (byte) op;
        // Field lengths follow the list total at 34, 36 and on, and the field data starts right
        // after the rounded list.
        ByteOrderCodec.writeUShortLe(v, 32, list);
        int p = 32 + ((list + 2) & ~3);
        for (int i = 0; i < fields.length; i++) {
            ByteOrderCodec.writeUShortLe(v, 34 + 2 * i, fields[i].length);
            System.arraycopy(fields[i], 0, v, p, fields[i].length);
            p += (fields[i].length + 3) & ~3;
        }
        return v;
    }

    /** A field of the given size with u16 (size 2), u32 (size 4) or byte (size 1) values at offsets. */
    static byte[] field(int size, long... offsetSizeValue) {
        byte[] f = new byte[size];
        for (int i = 0; i < offsetSizeValue.length; i += 3) {
            int at = (int) offsetSizeValue[i];
            long value = offsetSizeValue[i + 2];
            switch ((int) offsetSizeValue[i + 1]) {
                case 1 -> f[at] = (byte) value;
                case 2 -> ByteOrderCodec.writeUShortLe(f, at, (int) value);
                default -> ByteOrderCodec.writeUInt32Le(f, at, value);
            }
        }
        return f;
    }

    /**
     * The text is written byte for byte, with no length prefix.
     */
    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Writes the file; the LWN spans every record block. */
    void write(Path path) throws IOException {
        // Records are packed from offset 16, after each block's header. A new record starts in a
        // fresh block once fewer than 20 bytes remain, and a record larger than the space left
        // continues at offset 16 of the next block, which is how the 400-byte insert crosses from
        // block 4 into block 5.
        List<byte[]> blocks = new ArrayList<>();
        byte[] cur = newBlock(2);
        int off = 16;
        for (byte[] rec : records) {
            if (off >= BLOCK - 20) {
                blocks.add(cur);
                cur = newBlock(2 + blocks.size());
                off = 16;
            }
            int done = 0;
            while (done < rec.length) {
                int n = Math.min(rec.length - done, BLOCK - off);
                System.arraycopy(rec, done, cur, off, n);
                done += n;
                off += n;
                if (done < rec.length) {
                    blocks.add(cur);
                    cur = newBlock(2 + blocks.size());
                    off = 16;
                }
            }
        }
        blocks.add(cur);
        // The first record starts at offset 16 of the first block, so this puts the count of
        // record blocks at byte 28 of its 68-byte header.
        ByteOrderCodec.writeUInt32Le(blocks.get(0), 16 + 28, blocks.size());
        // Adds block 0, the redo header block and the trailing all-zero block.
        int total = blocks.size() + 3;

        byte[] file = new byte[total * BLOCK];
        // Block 0 holds only 0x22 at byte 1, the block size at 20 and the redo magic at 28.
        file[1] = 0x22;
        ByteOrderCodec.writeUInt32Le(file, 20, BLOCK);
        System.arraycopy(BlockAddress.REDO_MAGIC_LE, 0, file, 28, 4);
        // Block 1 holds the sequence at 8, version 0x13000000 at 20, DBID at 24, the name at 28,
        // the total block count at 156, the thread at 176, the six-byte first SCN at 180 and the
        // first time at 188.
        int h = BLOCK;
        file[h] = 1;
        file[h + 1] = 0x22;
        ByteOrderCodec.writeUInt32Le(file, h + 8, SEQUENCE);
        ByteOrderCodec.writeUInt32Le(file, h + 20, 0x13000000);
        ByteOrderCodec.writeUInt32Le(file, h + 24, DBID);
        System.arraycopy(text(DB_NAME), 0, file, h + 28, DB_NAME.length());
        ByteOrderCodec.writeUInt32Le(file, h + 156, total);
        ByteOrderCodec.writeUInt32Le(file, h + 176, THREAD);
        scn(file, h + 180, FIRST_SCN);
        ByteOrderCodec.writeUInt32Le(file, h + 188, FIRST_TIME);
        for (int i = 192; i < 198; i++) {
            file[h + i] = (byte) 0xFF;
        }
        for (int i = 0; i < blocks.size(); i++) {
            byte[] b = blocks.get(i);
            // The checksum is computed last, after the block count is in place, while bytes 14-15
            // are still zero, then stored there.
            ByteOrderCodec.writeUShortLe(b, 14, ByteOrderCodec.checksumUShortsLe(b, BLOCK));
            System.arraycopy(b, 0, file, (2 + i) * BLOCK, BLOCK);
        }
        Files.write(path, file);
    }

    /**
     * Each record block starts with 1 and 0x22, its block number at 4 and the sequence at 8.
     */
    private static byte[] newBlock(int number) {
        byte[] b = new byte[BLOCK];
        b[0] = 1;
        b[1] = 0x22;
        ByteOrderCodec.writeUInt32Le(b, 4, number);
        ByteOrderCodec.writeUInt32Le(b, 8, SEQUENCE);
        return b;
    }

    /**
     * Six bytes: the low 32 bits first, then the high 16, the reverse of the order in the record
     * header.
     */
    private static void scn(byte[] b, int at, long scn) {
        ByteOrderCodec.writeUInt32Le(b, at, scn);
        ByteOrderCodec.writeUShortLe(b, at + 4, (int) (scn >>> 32));
    }
}
