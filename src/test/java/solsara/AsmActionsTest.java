/*
 * Builds two little-endian disk images by hand, each with a header, and on disk 0 a file
 * directory, an alias directory and file data, then drives AsmActions through them. The tests list
 * files, clone whole files and byte ranges, read mirror copies and indirect extent pointers, and
 * check that a file with no disk header is refused. AsmActions keeps its disks in static state, so
 * writeDisks clears it first and each test adds the images it needs with addDisk before opening a
 * session. The data fields are public so another test can put its own contents in them and call
 * writeDisks.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AsmActionsTest {
    /**
     * One AU of 131072 bytes holds 16 blocks of 8192; UNALLOC fills alias fields and extent copies
     * that are left without a target.
     */
    static final int AU = 131072, BLK = 8192, UNALLOC = -1;
    /**
     * SIZE_256 ends 1000 bytes into its fourth AU, so it reaches into the two-AU extent 2;
     * SIZE_257 is two full AUs plus 500 bytes in its third extent.
     */
    static final int SIZE_256 = 3 * AU + 1000, SIZE_257 = 2 * AU + 500;

    @TempDir
    public Path dir;
    public byte[] file256 = new byte[SIZE_256], file257 = new byte[SIZE_257];

    @BeforeEach
    public void writeDisk() throws Exception {
        // Fixed seeds give the same contents on each run, so a failure repeats.
        new Random(7).nextBytes(file256);
        new Random(8).nextBytes(file257);
        writeDisks();
    }

    /** Writes disk0.img and disk1.img, disks 0 and 1 of group DATA, holding file256 as SYSTEM.256.1 and file257 as USERS.257.1. */
    public void writeDisks() throws Exception {
        // Empties the static disk registry so disks added by an earlier test do not carry over
        // into this one.
        AsmActions.clearDisks();
        try (RandomAccessFile disk = new RandomAccessFile(dir.resolve("disk0.img").toFile(), "rw")) {
            write(disk, 0, header(0, 1));
            int[] dirAus = new int[17];
            // The file directory is itself file 1: 17 AUs of 16 entries each, enough for entry
            // 257, which lands in AU 17.
            for (int i = 0; i < 17; i++) dirAus[i] = 1 + i;         // file 1: AUs 1..17
            fileEntry(disk, 1, 17 * 16 * BLK, 1, new int[3], new int[4], ptrs(dirAus), null);
            // Entry 6 points at AU 18, whose blocks 0 and 1 take the alias tree written next.
            fileEntry(disk, 6, 2 * BLK, 1, new int[3], new int[4], ptrs(18), null);
            ByteBuffer root = block(11, 0, 6);
            // Root alias ORCL refers to block 1; the two names in block 1 carry file numbers 256
            // and 257, giving the +DATA/ORCL/ paths checked in the first test.
            alias(root, 0, "ORCL", 1, UNALLOC);
            write(disk, 18L * AU, root);
            ByteBuffer sub = block(11, 1, 6);
            alias(sub, 0, "SYSTEM.256.1", UNALLOC, 256);
            alias(sub, 1, "USERS.257.1", UNALLOC, 257);
            write(disk, 18L * AU + BLK, sub);
            // file 256: extents 0 and 1 hold one AU, extent 2 (class 1, 2^1) holds two: AUs 21-22
            fileEntry(disk, 256, file256.length, 1, new int[] {2, 0, 0}, new int[] {0, 1, 2, 0}, ptrs(19, 20, 21), null);
            // AUs 19 to 22 are written in one go, so byte x of file 256 sits at 19 * AU + x on
            // disk 0.
            write(disk, 19L * AU, ByteBuffer.wrap(file256));
            // file 257: two copies; x0 on disk 1, x1.. in the indirect block at AU 23; extent 2
            // has its primary on disk 1 and no mirror, so it cannot be read without disk 1
            long[][] rest = {{24, 0}, {25, 0}, {6, 1}, {7, 1}, {UNALLOC & 0xFFFFFFFFL, 0}};
            fileEntry(disk, 257, file257.length, 2, new int[3], new int[4], new long[][] {{5, 1}}, new long[] {23, 0});
            // The indirect block holds its entry count at 0x20 and 8-byte entries from 0x28, the
            // same AU int and disk short as the direct pointers.
            ByteBuffer ind = block(12, 0, 257).putInt(0x20, rest.length);
            for (int i = 0; i < rest.length; i++) ind.putInt(0x28 + 8 * i, (int) rest[i][0]).putShort(0x2c + 8 * i, (short) rest[i][1]);
            write(disk, 23L * AU, ind);
            // Disk 0 holds only the second copy of extent 0 (AU 24) and one copy of extent 1 (AU
            // 25); extent 2 has no data here.
            write(disk, 24L * AU, ByteBuffer.wrap(Arrays.copyOfRange(file257, 0, AU)));
            write(disk, 25L * AU, ByteBuffer.wrap(Arrays.copyOfRange(file257, AU, 2 * AU)));
        }
        try (RandomAccessFile disk = new RandomAccessFile(dir.resolve("disk1.img").toFile(), "rw")) {
            write(disk, 0, header(1, 0));
            // Writes AUs 5, 6 and 7 for x = 0, 1, 2; copyOfRange pads the last AU with zeros past
            // the 500 bytes of data.
            for (int x = 0; x * AU < file257.length; x++) write(disk, (5L + x) * AU, ByteBuffer.wrap(Arrays.copyOfRange(file257, x * AU, (x + 1) * AU)));
        }
    }

    @Test
    void listsTheTwoFilesAndClonesOneByteForByte() throws Exception {
        // addDisk returns null on success and a reason otherwise; disk 0 alone carries both
        // directories, so both files are listed without disk 1.
        assertNull(AsmActions.addDisk(dir.resolve("disk0.img").toString()));
        ArrayList<?> list = AsmActions.getAsmFileList();
        assertEquals(2, list.size());
        DatafileInfo sys = (DatafileInfo) list.get(0), users = (DatafileInfo) list.get(1);
        assertEquals("+DATA/ORCL/SYSTEM.256.1", sys.fileFullPath);
        assertEquals("+DATA/ORCL/USERS.257.1", users.fileFullPath);
        assertEquals(SIZE_256, sys.endOffset);
        assertEquals(SIZE_257, users.endOffset);
        // The block size comes from the 8192 each file entry stores at 0x3c.
        assertEquals(8192, sys.blockSize);

        AsmActions session = new AsmActions();
        // The arguments are parallel arrays of file numbers, start and end offsets, plus an output
        // directory; each output is named after its alias, and status 0 means every extent was
        // read.
        int[] result = session.cloneFiles(new int[] {256}, new long[] {0}, new long[] {SIZE_256}, dir.toString());
        session.releaseSession();
        assertArrayEquals(new int[] {0}, result);
        assertArrayEquals(file256, Files.readAllBytes(dir.resolve("SYSTEM.256.1")));
    }

    @Test
    void extentMapRulesMirrorsIndirectBlocksUnreadableExtentsAndRanges() throws Exception {
        AsmActions.addDisk(dir.resolve("disk0.img").toString());
        AsmActions session = new AsmActions();
        // 257: extent 0 from its mirror, extent 1 from the indirect block, extent 2 unreadable
        int[] result = session.cloneFiles(new int[] {257, 999}, new long[] {0, 0}, new long[] {SIZE_257, 1}, dir.toString());
        // 1 marks a file cloned with an unreadable extent; -1 marks 999, whose entry would sit in
        // AU 63, past the 17 AUs of file 1.
        assertArrayEquals(new int[] {1, -1}, result);
        byte[] expected = Arrays.copyOf(file257, SIZE_257);
        // The unreadable extent comes out as zeros from 2 * AU to the end, so the output keeps the
        // full file length.
        Arrays.fill(expected, 2 * AU, SIZE_257, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(dir.resolve("USERS.257.1")));
        assertEquals(1, session.getErrorExtents().size());
        assertEquals(1, session.getErrorExtents().get(0).diskNumber);
        // The error names the copy that was tried, disk 1 AU 7, as the other copy of extent 2 is
        // unallocated.
        assertEquals(7, session.getErrorExtents().get(0).allocUnit);
        // a range crossing into the two-AU extent 2; the end is capped at the file size
        session.cloneFiles(new int[] {256}, new long[] {AU - 10}, new long[] {10L * AU}, dir.toString());
        session.releaseSession();
        assertArrayEquals(Arrays.copyOfRange(file256, AU - 10, SIZE_256), Files.readAllBytes(dir.resolve("SYSTEM.256.1")));
    }

    @Test
    void aCopyPastTheEndOfItsDiskFallsBackToTheMirror() throws Exception {
        // disk1.img ends inside AU 5, which holds the primary copy of extent 0 of file 257
        try (RandomAccessFile disk = new RandomAccessFile(dir.resolve("disk1.img").toFile(), "rw")) {
            // Cuts the image 100 bytes into AU 5, so AUs 5 to 7 of disk 1 lie past its end.
            disk.setLength(5L * AU + 100);
        }
        AsmActions.addDisk(dir.resolve("disk0.img").toString());
        AsmActions.addDisk(dir.resolve("disk1.img").toString());
        AsmActions session = new AsmActions();
        // Extent 0 is read from disk 0 AU 24 instead; extent 2's only copy, AU 7, is past the end
        // too, so the status is still 1 with zeros there.
        int[] result = session.cloneFiles(new int[] {257}, new long[] {0}, new long[] {SIZE_257}, dir.toString());
        session.releaseSession();
        assertArrayEquals(new int[] {1}, result);
        byte[] expected = Arrays.copyOf(file257, SIZE_257);
        Arrays.fill(expected, 2 * AU, SIZE_257, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(dir.resolve("USERS.257.1")));
    }

    @Test
    void aFileWithoutAnAsmDiskHeaderIsRefusedWithItsReason() throws Exception {
        // 8192 zero bytes, with no disk string at 0x20.
        Path plain = Files.write(dir.resolve("plain.dbf"), new byte[8192]);
        String message = AsmActions.addDisk(plain.toString());
        assertTrue(message.startsWith("Not an ASM disk"), message);
        // The refused file is not registered, and writeDisks emptied the registry before this
        // test.
        assertTrue(AsmActions.getAsmFileList().isEmpty());
    }

    /**
     * Disk header at offset 0 as a type-1 block: disk string at 0x20, disk number at 0x44, group
     * name at 0x68, block and AU sizes at 0xda and 0xdc, and the file directory's AU at 0xf4, 0 on
     * disk 1 where no directory is written.
     */
    static ByteBuffer header(int diskNo, int fileDirAu) {
        ByteBuffer h = block(1, 0, 0);
        h.put(0x20, "ORCLDISK".getBytes(StandardCharsets.US_ASCII)).putShort(0x44, (short) diskNo);
        return h.put(0x68, "DATA".getBytes(StandardCharsets.US_ASCII)).putShort(0xda, (short) BLK).putInt(0xdc, AU).putInt(0xf4, fileDirAu);
    }

    /**
     * A zeroed little-endian block with 1 at byte 0, the type at 2, the block number at 4 and the
     * file number at 8; absolute puts leave position and limit alone, so write later sends all
     * 8192 bytes.
     */
    static ByteBuffer block(int type, int blockNo, int fileNo) {
        return ByteBuffer.allocate(BLK).order(ByteOrder.LITTLE_ENDIAN).put(0, (byte) 1).putShort(2, (short) type).putInt(4, blockNo).putInt(8, fileNo);
    }

    /**
     * Pairs each AU number with disk 0.
     */
    static long[][] ptrs(int... aus) {
        long[][] p = new long[aus.length][];
        for (int i = 0; i < aus.length; i++) p[i] = new long[] {aus[i], 0};
        return p;
    }

    /** Writes block n of the file directory (file 1 lives at AUs 1..17, 16 blocks each). */
    static void fileEntry(RandomAccessFile disk, int n, long size, int copies, int[] dxsiz, int[] dasz, long[][] direct, long[] indirect) throws Exception {
        // The 64-bit size is split into its high and low halves at 0x2c and 0x30.
        ByteBuffer b = block(4, n, 1).putInt(0x20, 1).putInt(0x2c, (int) (size >>> 32)).putInt(0x30, (int) size);
        // 0x34 counts all extent pointers, direct plus 5 indirect; the 5 has to match the length
        // of the indirect list written in writeDisks. Byte 0x42 combines 0x10 with the copy count.
        b.putInt(0x34, direct.length + (indirect == null ? 0 : 5)).putInt(0x3c, 8192).put(0x42, (byte) (0x10 | copies)).putShort(0x5c, (short) direct.length);
        for (int k = 0; k < 3; k++) b.putInt(0x44 + 4 * k, dxsiz[k]);
        for (int k = 0; k < 4; k++) b.put(0x80 + k, (byte) dasz[k]);
        for (int i = 0; i < direct.length; i++) b.putInt(0x4a0 + 8 * i, (int) direct[i][0]).putShort(0x4a4 + 8 * i, (short) direct[i][1]);
        // The one indirect pointer goes in slot 300, after the direct slots.
        if (indirect != null) b.putInt(0x4a0 + 8 * 300, (int) indirect[0]).putShort(0x4a4 + 8 * 300, (short) indirect[1]);
        // Entry n sits at AU 1 + n / 16, block n % 16 of disk 0: entry 257 lands at 17 * AU + BLK,
        // entry 6 at AU + 6 * BLK.
        write(disk, (1L + n / 16) * AU + (long) (n % 16) * BLK, b);
    }

    static void alias(ByteBuffer b, int slot, String name, int refer, int fnum) {
        // Slots are 76 bytes long after a 68-byte start, so slot 0 begins at byte 68 and slot 1 at
        // 144; the hash has its low bit forced on, so it is never zero.
        int pos = 32 + 36 + 76 * slot;
        b.putInt(pos + 4, name.hashCode() | 1).putInt(pos + 8, refer).put(pos + 0x10, name.getBytes(StandardCharsets.US_ASCII)).putInt(pos + 0x40, fnum);
    }

    static void write(RandomAccessFile disk, long pos, ByteBuffer b) throws Exception {
        // A positional channel write from position 0 to the buffer's limit; it leaves the file
        // pointer where it was and grows the image when written past its end.
        disk.getChannel().write(b.position(0), pos);
    }
}
