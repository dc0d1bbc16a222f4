package solsara;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads Oracle ASM disks (disk image files or devices) without an ASM instance: the disk header,
 * the file directory (file 1), the alias directory (file 6) and each file's extent map, and copies
 * a file's extents out to a plain file or reads them as a channel (openFile, BlockIo's '+' paths).
 *
 * <p>Every metadata block starts with a 32-byte header: +0 endian (1 little, 0 big), +2 block type
 * (1 disk header, 4 file directory, 11 alias directory, 12 indirect extents), +4 block number, +8
 * owning file number. The disk header (block 0 of AU 0) holds, from +32: "ORCLDISK", +0x24 disk
 * number, +0x28 disk name, +0x48 disk group name, +0x68 failure group name, +0xba metadata block
 * size, +0xbc AU size, +0xc4 disk size in AUs, +0xd4 the AU holding block 1 of the file directory
 * (the asm_disk_info columns). Block n of file 1 describes file n (the x_kffil columns): +0x20
 * incarnation, +0x2c/+0x30 size high/low, +0x34 extent count, +0x3c file block size, +0x41 type,
 * +0x42 redundancy (low 4 bits = copies of each extent), +0x44 extent-count thresholds dxsiz0..2,
 * +0x5c pointers held in this block, +0x80 size classes dasz0..3 (an extent of class k holds
 * 2^dasz[k] AUs); the extent pointers (AU 4 bytes, disk 2, flags 1, check 1) start at 0x4a0, the
 * first 300 direct, the rest pointing at indirect blocks whose pointers start at +0x28 after a count
 * at +0x20 (the x_kffxp columns). Alias directory blocks are read at the offsets AliasDirLoader uses.
 */
public class AsmActions {
    private static final Logger log = LoggerFactory.getLogger(AsmActions.class);

    static final int KFBTYP_DISKHEAD = 1;
    static final int KFBTYP_FILEDIR = 4;
    static final int KFBTYP_ALIASDIR = 11;
    static final int KFBTYP_INDIRECT = 12;
    static final long UNALLOCATED = 0xFFFFFFFFL;
    static final int FIRST_USER_FILE = 256;
    static final int ALIAS_DIR_FILE = 6;
    static final int EXTENT_MAP_OFFSET = 0x4a0;
    static final int DIRECT_EXTENTS = 300;

    /** The disks chosen for this process; every session opens them all. */
    private static final ArrayList<String> diskPaths = new ArrayList<>();

    private final Map<Integer, Disk> disks = new TreeMap<>();
    private final Map<Integer, AsmFile> files = new TreeMap<>();
    private final ArrayList<ErrorExtentInfo> errorExtents = new ArrayList<>();
    private String groupName = "";
    private final List<String> paths;

    /**
     * Adds a disk to the ones every session reads. Returns null when the file holds an ASM disk
     * header, else the message that says why it was not added.
     */
    public static String addDisk(String path) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            Disk disk = readHeader(path, raf.getChannel());
            if (disk == null) {
                log.info("Not ASM disk header. File {}", path);
                return "Not an ASM disk (no ORCLDISK disk header): " + path;
            }
            synchronized (diskPaths) {
                if (!diskPaths.contains(path)) {
                    diskPaths.add(path);
                }
            }
            return null;
        } catch (IOException e) {
            return "Cannot read " + path + ": " + e.getMessage();
        }
    }

    /** Forgets every disk added so far. */
    public static void clearDisks() {
        synchronized (diskPaths) {
            diskPaths.clear();
        }
    }

    /** The user files on the added disks, as DatafileInfo (path "+GROUP/...", block size, size). */
    public static ArrayList getAsmFileList() {
        AsmActions session = new AsmActions();
        try {
            return session.getDatafiles();
        } finally {
            session.releaseSession();
        }
    }

    /** The file name a clone of the ASM file gets in the destination folder. */
    public static String cloneTargetName(String fullPath) {
        return fullPath.substring(fullPath.lastIndexOf('/') + 1);
    }

    /** Opens every added disk and reads the file and alias directories. */
    public AsmActions() {
        synchronized (diskPaths) {
            paths = new ArrayList<>(diskPaths);
        }
        for (String path : paths) {
            try {
                RandomAccessFile raf = new RandomAccessFile(path, "r");
                Disk disk;
                try {
                    disk = readHeader(path, raf.getChannel());
                } catch (IOException e) {
                    raf.close();
                    throw e;
                }
                if (disk == null) {
                    raf.close();
                    continue;
                }
                disk.raf = raf;
                Disk old = disks.put(disk.number, disk);
                if (old != null) {
                    old.raf.close();
                }
                groupName = disk.groupName;
            } catch (IOException e) {
                log.info("Cannot open ASM disk {}: {}", path, e.getMessage());
            }
        }
        try {
            readFileDirectory();
            readAliasDirectory();
        } catch (IOException e) {
            log.info("Cannot read the ASM directories: {}", e.getMessage());
        }
    }

    /** The user files of this session: fileNo, 0, size in bytes, full path and block size. */
    public ArrayList getDatafiles() {
        ArrayList<DatafileInfo> list = new ArrayList<>();
        for (AsmFile f : files.values()) {
            if (f.number < FIRST_USER_FILE) {
                continue;
            }
            DatafileInfo info = new DatafileInfo();
            info.fileNo = f.number;
            info.startOffset = 0;
            info.endOffset = f.size;
            info.fileFullPath = fullPath(f);
            info.blockSize = f.blockSize;
            list.add(info);
        }
        return list;
    }

    /** True while the added disks are the ones this session opened. */
    boolean opensAddedDisks() {
        synchronized (diskPaths) {
            return diskPaths.equals(paths);
        }
    }

    private String fullPath(AsmFile f) {
        return f.path != null ? f.path : "+" + groupName + "/FILE." + f.number + "." + f.incarnation;
    }

    /** A read-only channel on the user file of this session named fullPath as getDatafiles names it, or null. */
    FileChannel openFile(String fullPath) {
        for (AsmFile f : files.values()) {
            if (f.number >= FIRST_USER_FILE && fullPath.equals(fullPath(f))) {
                return new FileView(f);
            }
        }
        return null;
    }

    /** The extents that could not be read by the last clone. */
    public ArrayList<ErrorExtentInfo> getErrorExtents() {
        return errorExtents;
    }

    public void releaseSession() {
        for (Disk disk : disks.values()) {
            try {
                disk.raf.close();
            } catch (IOException e) {
                log.info("Close {}: {}", disk.path, e.getMessage());
            }
        }
        disks.clear();
        files.clear();
    }

    /**
     * Copies bytes startOffset..endOffset of each file into destPath, one file each, named by
     * cloneTargetName. Returns per file the number of extents that could not be read (written as
     * zeros), or -1 when the file is unknown or the copy failed.
     */
    public int[] cloneFiles(int[] fileNo, long[] startOffset, long[] endOffset, String destPath) {
        int[] result = new int[fileNo.length];
        errorExtents.clear();
        for (int i = 0; i < fileNo.length; i++) {
            AsmFile f = files.get(fileNo[i]);
            if (f == null) {
                result[i] = -1;
                continue;
            }
            String name = cloneTargetName(f.path != null ? f.path : "FILE." + f.number + "." + f.incarnation);
            File target = new File(destPath, name);
            try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                out.setLength(0);
                result[i] = copyRange(f, startOffset[i], Math.min(endOffset[i], f.size), out.getChannel());
                log.info("Cloned ASM file {} to {}, unreadable extents {}", fileNo[i], target, result[i]);
            } catch (IOException e) {
                log.error("Clone of ASM file {} failed: {}", fileNo[i], e.getMessage());
                result[i] = -1;
            }
        }
        return result;
    }

    private int copyRange(AsmFile f, long start, long end, FileChannel out) throws IOException {
        int unreadable = 0;
        long extentStart = 0;
        for (int v = 0; extentStart < end; v++) {
            long extentBytes = (long) f.extentAus(v) * f.auSize;
            long from = Math.max(start, extentStart);
            long to = Math.min(end, extentStart + extentBytes);
            if (from < to) {
                ByteBuffer buf = ByteBuffer.allocate((int) (to - from));
                if (!readExtent(f, v, from - extentStart, buf)) {
                    unreadable++;
                }
                buf.flip();
                out.write(buf, from - start);
            }
            extentStart += extentBytes;
        }
        return unreadable;
    }

    /**
     * Reads from virtual extent v, trying each copy in turn. A copy is skipped when its pointer is
     * unallocated or its disk was not added; when no copy can be read the buffer is zero-filled and
     * the primary pointer is kept in getErrorExtents.
     */
    private boolean readExtent(AsmFile f, int v, long offsetInExtent, ByteBuffer buf) throws IOException {
        for (int copy = 0; copy < f.copies; copy++) {
            int x = v * f.copies + copy;
            if (x >= f.extents.size()) {
                break;
            }
            long[] ptr = f.extents.get(x);
            Disk disk = disks.get((int) ptr[1]);
            if (ptr[0] == UNALLOCATED || disk == null) {
                continue;
            }
            int start = buf.position();
            try {
                disk.read(buf, ptr[0] * disk.auSize + offsetInExtent);
                return true;
            } catch (IOException e) {
                log.info("Extent {} copy {} of file {} not readable: {}", v, copy, f.number, e.getMessage());
                buf.position(start);
            }
        }
        ErrorExtentInfo err = new ErrorExtentInfo();
        long[] ptr = v * f.copies < f.extents.size() ? f.extents.get(v * f.copies) : new long[] {UNALLOCATED, -1, 0};
        err.allocUnit = ptr[0];
        err.diskNumber = ptr[1];
        err.xptrFlags = (int) ptr[2];
        err.extentNumber = (long) v * f.copies;
        errorExtents.add(err);
        log.info("{}", err);
        buf.put(new byte[buf.remaining()]);
        return false;
    }

    /** Reads file 1 from block 1 on the disk that holds it, then every entry it describes. */
    private void readFileDirectory() throws IOException {
        Disk home = null;
        for (Disk d : disks.values()) {
            if (d.fileDirAu != 0) {
                home = d;
                break;
            }
        }
        if (home == null) {
            log.info("No added disk holds the ASM file directory");
            return;
        }
        ByteBuffer block = home.block(home.fileDirAu * home.auSize + home.blockSize);
        AsmFile dir = parseFileEntry(home, block, 1);
        if (dir == null) {
            log.info("Not filedir block at AU {} of {}", home.fileDirAu, home.path);
            return;
        }
        files.put(1, dir);
        long entries = dir.size / home.blockSize;
        for (int n = 2; n < entries; n++) {
            ByteBuffer b = readFileBlock(dir, n, home.blockSize);
            if (b == null) {
                continue;
            }
            AsmFile f = parseFileEntry(home, b, n);
            if (f != null) {
                files.put(n, f);
            }
        }
    }

    /** Block n of a metadata file, through its extent map; null when no copy is readable. */
    private ByteBuffer readFileBlock(AsmFile f, long n, int blockSize) throws IOException {
        long pos = n * blockSize;
        long extentStart = 0;
        for (int v = 0; ; v++) {
            long extentBytes = (long) f.extentAus(v) * f.auSize;
            if (pos < extentStart + extentBytes) {
                ByteBuffer buf = ByteBuffer.allocate(blockSize);
                if (v * f.copies >= f.extents.size() || !readExtent(f, v, pos - extentStart, buf)) {
                    return null;
                }
                buf.flip();
                return buf.order(f.order);
            }
            extentStart += extentBytes;
        }
    }

    private AsmFile parseFileEntry(Disk disk, ByteBuffer b, int n) throws IOException {
        b.order(disk.order);
        if (b.getShort(2) != KFBTYP_FILEDIR || b.getInt(0x20) == 0) {
            return null;
        }
        AsmFile f = new AsmFile();
        f.number = n;
        f.order = disk.order;
        f.auSize = disk.auSize;
        f.incarnation = b.getInt(0x20) & UNALLOCATED;
        f.size = ((b.getInt(0x2c) & UNALLOCATED) << 32) | (b.getInt(0x30) & UNALLOCATED);
        long count = b.getInt(0x34) & UNALLOCATED;
        f.blockSize = b.getInt(0x3c);
        f.copies = Math.max(1, b.get(0x42) & 0x0F);
        for (int k = 0; k < 3; k++) {
            f.thresholds[k] = b.getInt(0x44 + 4 * k) & UNALLOCATED;
        }
        for (int k = 0; k < 4; k++) {
            f.sizeClasses[k] = b.get(0x80 + k);
        }
        int direct = Math.min(b.getShort(0x5c) & 0xFFFF, DIRECT_EXTENTS);
        for (int i = 0; i < direct && f.extents.size() < count; i++) {
            f.extents.add(pointer(b, EXTENT_MAP_OFFSET + 8 * i));
        }
        for (int pos = EXTENT_MAP_OFFSET + 8 * DIRECT_EXTENTS; pos + 8 <= b.capacity() && f.extents.size() < count; pos += 8) {
            long[] ind = pointer(b, pos);
            Disk d = disks.get((int) ind[1]);
            if (ind[0] == UNALLOCATED || d == null) {
                log.info("Indirect extent block of file {} not readable: disk {} au {}", n, ind[1], ind[0]);
                break;
            }
            ByteBuffer ib = d.block(ind[0] * d.auSize);
            if (ib.getShort(2) != KFBTYP_INDIRECT) {
                log.info("Not indirect extent block. File {} au {}", n, ind[0]);
                break;
            }
            int held = ib.getInt(0x20);
            for (int i = 0; i < held && f.extents.size() < count; i++) {
                f.extents.add(pointer(ib, 0x28 + 8 * i));
            }
        }
        return f;
    }

    private static long[] pointer(ByteBuffer b, int pos) {
        return new long[] {b.getInt(pos) & UNALLOCATED, b.getShort(pos + 4) & 0xFFFF, b.get(pos + 6) & 0xFF};
    }

    /** Walks file 6 from its block 0 (the group's root) and names each file by its alias path. */
    private void readAliasDirectory() throws IOException {
        AsmFile aliasDir = files.get(ALIAS_DIR_FILE);
        if (aliasDir == null || disks.isEmpty()) {
            return;
        }
        int blockSize = disks.values().iterator().next().blockSize;
        walkAlias(aliasDir, 0, "+" + groupName, blockSize, 0);
    }

    private void walkAlias(AsmFile aliasDir, long blockNo, String prefix, int blockSize, int depth) throws IOException {
        ByteBuffer b = readFileBlock(aliasDir, blockNo, blockSize);
        if (b == null || depth > 64) {
            return;
        }
        if ((b.getShort(2) & 0xFFFF) != KFBTYP_ALIASDIR) {
            log.info("Not aliasdir block. Block# {}", b.getInt(4) & UNALLOCATED);
            return;
        }
        int entries = (blockSize - 32 - 36) / 76;
        for (int i = 0, pos = 32 + 36; i < entries; i++, pos += 76) {
            if (b.getInt(pos + 0x4) == 0) {
                continue;
            }
            long refer = b.getInt(pos + 0x8) & UNALLOCATED;
            byte[] raw = new byte[48];
            b.get(pos + 0x10, raw);
            String name = new String(raw, StandardCharsets.US_ASCII).trim();
            long fnum = b.getInt(pos + 0x40) & UNALLOCATED;
            if (refer != UNALLOCATED) {
                walkAlias(aliasDir, refer, prefix + "/" + name, blockSize, depth + 1);
            } else if (files.containsKey((int) fnum)) {
                files.get((int) fnum).path = prefix + "/" + name;
            }
        }
    }

    /** The disk header of block 0, or null when the file holds none. */
    private static Disk readHeader(String path, FileChannel ch) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(512);
        ch.read(b, 0);
        if (b.position() < 512) {
            return null;
        }
        b.order(b.get(0) == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        if (b.getShort(2) != KFBTYP_DISKHEAD || !"ORCLDISK".equals(text(b, 0x20, 8))) {
            return null;
        }
        Disk d = new Disk();
        d.path = path;
        d.order = b.order();
        d.number = b.getShort(0x20 + 0x24) & 0xFFFF;
        d.name = text(b, 0x20 + 0x28, 32);
        d.groupName = text(b, 0x20 + 0x48, 32);
        d.blockSize = b.getShort(0x20 + 0xba) & 0xFFFF;
        d.auSize = b.getInt(0x20 + 0xbc) & UNALLOCATED;
        d.sizeInAus = b.getInt(0x20 + 0xc4) & UNALLOCATED;
        d.fileDirAu = b.getInt(0x20 + 0xd4) & UNALLOCATED;
        return d;
    }

    private static String text(ByteBuffer b, int pos, int len) {
        byte[] raw = new byte[len];
        b.get(pos, raw);
        return new String(raw, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
    }

    /**
     * A file's bytes as a read-only channel: each read returns the bytes from its position up to the
     * buffer's limit, the end of the extent holding that position or the file's end (-1 past it).
     */
    private final class FileView extends FileChannel {
        private final AsmFile f;
        private long position;

        FileView(AsmFile f) {
            this.f = f;
        }

        @Override
        public int read(ByteBuffer dst, long pos) throws IOException {
            long extentStart = 0;
            for (int v = 0; pos < f.size; v++) {
                long extentEnd = extentStart + (long) f.extentAus(v) * f.auSize;
                if (pos < extentEnd) {
                    int n = (int) Math.min(dst.remaining(), Math.min(extentEnd, f.size) - pos);
                    readExtent(f, v, pos - extentStart, dst.slice().limit(n));
                    dst.position(dst.position() + n);
                    return n;
                }
                extentStart = extentEnd;
            }
            return -1;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            int n = read(dst, position);
            position += Math.max(n, 0);
            return n;
        }

        @Override
        public long position() {
            return position;
        }

        @Override
        public FileChannel position(long newPosition) {
            position = newPosition;
            return this;
        }

        @Override
        public long size() {
            return f.size;
        }

        @Override
        protected void implCloseChannel() {
        }

        @Override
        public long read(ByteBuffer[] dsts, int offset, int length) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int write(ByteBuffer src) {
            throw new NonWritableChannelException();
        }

        @Override
        public long write(ByteBuffer[] srcs, int offset, int length) {
            throw new NonWritableChannelException();
        }

        @Override
        public int write(ByteBuffer src, long pos) {
            throw new NonWritableChannelException();
        }

        @Override
        public FileChannel truncate(long size) {
            throw new NonWritableChannelException();
        }

        @Override
        public void force(boolean metaData) {
        }

        @Override
        public long transferTo(long pos, long count, WritableByteChannel target) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long transferFrom(ReadableByteChannel src, long pos, long count) {
            throw new NonWritableChannelException();
        }

        @Override
        public MappedByteBuffer map(MapMode mode, long pos, long size) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileLock lock(long pos, long size, boolean shared) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FileLock tryLock(long pos, long size, boolean shared) {
            throw new UnsupportedOperationException();
        }
    }

    /** One opened disk of the group. */
    private static final class Disk {
        String path;
        RandomAccessFile raf;
        ByteOrder order;
        int number;
        String name;
        String groupName;
        int blockSize;
        long auSize;
        long sizeInAus;
        long fileDirAu;

        void read(ByteBuffer buf, long pos) throws IOException {
            FileChannel ch = raf.getChannel();
            while (buf.hasRemaining()) {
                if (ch.read(buf, pos + buf.position()) < 0) {
                    throw new IOException("ASM disk " + path + " ends before offset " + (pos + buf.position()));
                }
            }
        }

        ByteBuffer block(long pos) throws IOException {
            ByteBuffer buf = ByteBuffer.allocate(blockSize);
            read(buf, pos);
            buf.flip();
            return buf.order(order);
        }
    }

    /** One file directory entry with its extent pointers {au, disk, flags}, copies interleaved. */
    private static final class AsmFile {
        int number;
        long incarnation;
        long size;
        int blockSize;
        int copies;
        long auSize;
        ByteOrder order;
        String path;
        final long[] thresholds = new long[3];
        final int[] sizeClasses = new int[4];
        final List<long[]> extents = new ArrayList<>();

        /** AUs in virtual extent v: the first dxsiz0 extents are of class 0, the next dxsiz1 of class 1, the rest class 2. */
        int extentAus(int v) {
            long rest = v;
            for (int k = 0; k < 2; k++) {
                if (thresholds[k] == 0 || rest < thresholds[k]) {
                    return 1 << sizeClasses[k];
                }
                rest -= thresholds[k];
            }
            return 1 << sizeClasses[2];
        }
    }
}
