package solsara;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

/** Writes synthetic Oracle blocks (generic block header, datafile header, block 0) for tests. */
final class OracleImage {
    private OracleImage() {
    }

    /** A block of the given type and address; bytes 0x20-0x3F carry the SCN so copies differ. */
    static byte[] block(int type, int rfile, int blockNo, long scn, int blockSize, ByteOrder order) {
        ByteBuffer b = ByteBuffer.allocate(blockSize).order(order);
        b.put(0, (byte) type).put(1, (byte) 0xA2).putInt(4, rfile << 22 | blockNo);
        b.putInt(8, (int) scn).putShort(12, (short) (scn >>> 32)).put(14, (byte) 1);
        for (int i = 0x20; i < 0x40; i++) {
            b.put(i, (byte) (scn + i));
        }
        return seal(b.array(), order);
    }

    /** Block 1 of a datafile: the kcvfh fields that DataFileHeader reads. */
    static byte[] fileHeader(long dbid, String db, int rfile, String tablespace, int blocks, int blockSize,
            ByteOrder order) {
        ByteBuffer b = ByteBuffer.wrap(block(0x0B, rfile, 1, 1000, blockSize, order)).order(order);
        b.putInt(0x1C, (int) dbid).put(0x20, Arrays.copyOf(db.getBytes(StandardCharsets.US_ASCII), 8));
        b.putInt(0x2C, blocks).putShort(0x34, (short) rfile).putShort(0x14C, (short) 4);
        b.putShort(0x150, (short) tablespace.length()).put(0x152, tablespace.getBytes(StandardCharsets.US_ASCII));
        b.putInt(0x170, rfile);
        return seal(b.array(), order);
    }

    /** Block 0: no block header, only the block size and count of the file. */
    static byte[] block0(int blocks, int blockSize, ByteOrder order) {
        ByteBuffer b = ByteBuffer.allocate(blockSize).order(order);
        b.put(1, (byte) 0xA2).putShort(20, (short) blockSize).putInt(24, blocks).putInt(28, 0x7A7B7C7D);
        return b.array();
    }

    /** Writes the tail check (low SCN half, type, sequence) and the XOR checksum at 0x10. */
    static byte[] seal(byte[] data, ByteOrder order) {
        ByteBuffer b = ByteBuffer.wrap(data).order(order);
        int tail = (b.getInt(8) & 0xFFFF) << 16 | (data[0] & 0xFF) << 8 | (data[14] & 0xFF);
        b.putInt(data.length - 4, tail).putShort(0x10, (short) 0);
        int sum = 0;
        for (int i = 0; i < data.length; i += 2) {
            sum ^= b.getShort(i) & 0xFFFF;
        }
        b.putShort(0x10, (short) sum);
        return data;
    }

    static byte[] noise(int length, long seed) {
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        return data;
    }

    static Path write(Path file, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return Files.write(file, out.toByteArray());
    }
}
