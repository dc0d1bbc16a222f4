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
 * Writes small little-endian datafiles (8 KiB blocks, block 0 at byte 0) for tests: block 0
 * blank, block 1 the file header (version 11.2, database SYN), then per segment an MSSM segment header (type 0x10) whose one extent covers itself and
 * one data block (type 6, table data) holding the given rows.
 */
final class SyntheticBlocks {

    static final int BLOCK_SIZE = 8192;
    private static final int DATA_HEADER = 44 + 2 * 24;

    private final int rfile;
    private final List<ByteBuffer> blocks = new ArrayList<>();

    SyntheticBlocks(int rfile, int ts) {
        this.rfile = rfile;
        blocks.add(newBlock());
        ByteBuffer h = newBlock();
        h.put(0, (byte) 0x0B).put(1, (byte) 0xA2).putInt(4, rdba(1)).putInt(20, 0x0B200300);
        h.put(32, text("SYN")).putShort(52, (short) rfile).putInt(332, ts).putInt(368, rfile);
        blocks.add(h);
    }

    /** Adds a segment of data object objId; returns its header block number. */
    int segment(long objId, byte[]... rows) {
        int headerNo = blocks.size();
        ByteBuffer header = newBlock();
        header.put(0, (byte) 0x10).putInt(4, rdba(headerNo));
        header.putInt(92, 1).putInt(100, (int) objId).putInt(108, rdba(headerNo)).putInt(112, 2);
        blocks.add(header);

        ByteBuffer data = newBlock();
        data.put(0, (byte) 6).putInt(4, rdba(headerNo + 1)).put(20, (byte) 1).putInt(24, (int) objId);
        data.put(36, (byte) 2);
        int h = DATA_HEADER;
        int dirEnd = h + 18 + 2 * rows.length;
        data.put(h + 1, (byte) 1).putShort(h + 2, (short) (dirEnd - h));
        data.putShort(h + 16, (short) rows.length);
        int end = BLOCK_SIZE - 4;
        for (int i = 0; i < rows.length; i++) {
            end -= rows[i].length;
            data.position(end);
            data.put(rows[i]);
            data.putShort(h + 18 + 2 * i, (short) (end - h));
        }
        blocks.add(data);
        return headerNo;
    }

    void write(Path file) throws IOException {
        blocks.get(1).putInt(44, blocks.size());
        try (OutputStream out = Files.newOutputStream(file)) {
            for (ByteBuffer b : blocks) {
                out.write(b.array());
            }
        }
    }

    /** FileSettings as the tree uses them: tablespaceNo = TS#, rfileNo = relative file#. */
    static FileSettings settings(Path file, long ts, int rfile) {
        FileSettings fs = new FileSettings();
        fs.name = file.toString();
        fs.tablespaceNo = ts;
        fs.rfileNo = rfile;
        return fs;
    }

    /** A normal row (flag 0x2C); null is a NULL column, values over 250 bytes take the 0xFE form. */
    static byte[] row(byte[]... columns) {
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x2C).put((byte) 0).put((byte) columns.length);
        for (byte[] c : columns) {
            if (c == null) {
                b.put((byte) 0xFF);
            } else if (c.length > 250) {
                b.put((byte) 0xFE).putShort((short) c.length).put(c);
            } else {
                b.put((byte) c.length).put(c);
            }
        }
        byte[] out = new byte[b.position()];
        b.flip().get(out);
        return out;
    }

    /** Oracle NUMBER for 0..9999. */
    static byte[] number(int v) {
        if (v == 0) {
            return new byte[] {(byte) 0x80};
        }
        if (v < 100) {
            return new byte[] {(byte) 0xC1, (byte) (v + 1)};
        }
        return v % 100 == 0 ? new byte[] {(byte) 0xC2, (byte) (v / 100 + 1)}
            : new byte[] {(byte) 0xC2, (byte) (v / 100 + 1), (byte) (v % 100 + 1)};
    }

    static byte[] date(int year, int month, int day, int hour, int minute, int second) {
        return new byte[] {(byte) (year / 100 + 100), (byte) (year % 100 + 100), (byte) month,
            (byte) day, (byte) (hour + 1), (byte) (minute + 1), (byte) (second + 1)};
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private int rdba(int block) {
        return (rfile << 22) | block;
    }

    private static ByteBuffer newBlock() {
        return ByteBuffer.allocate(BLOCK_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    }
}
