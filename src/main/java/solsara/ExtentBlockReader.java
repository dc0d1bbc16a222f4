/*
 * Every read method works through one cache: it checks whether the block lies in the batch held in
 * extentBuffer, loads the aligned batch containing it if not, then reads from that buffer.
 * open(ts, rfile) must succeed first; it chooses the file, sets the block size and offset, sizes
 * the buffers and empties the cache. The byte order from setBigEndian applies to every multi-byte
 * read. Failures come back as return values (null, false, -1 or 0) rather than exceptions, and
 * only open and readBlock log them.
 */
package solsara;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads fixed-size blocks from the data file chosen by (ts, rfile). It caches one aligned batch of
 * up to 32 blocks in a direct buffer. Files stay open, keyed by name, until close(). A '+' name is
 * read through the added ASM disks (BlockIo.openChannel).
 */
public class ExtentBlockReader implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(ExtentBlockReader.class);

    /**
     * Batch size in blocks; with 8192-byte blocks the extent buffer holds 32 * 8192 = 262144
     * bytes.
     */
    private static final int EXTENT_BLOCKS = 32;

    private final List<FileSettings> candidates;
    /**
     * Little-endian unless setBigEndian(true) is called.
     */
    private boolean bigEndian = false;

    private final Map<String, OpenFile> openFiles = new HashMap<>();

    private FileSettings current;
    private FileChannel channel;
    /**
     * -1 means no file has been chosen yet; a remembered pair lets open() return at once when the
     * same ts and rfile are asked for again.
     */
    private long currentTs = -1L;
    private long currentRfile = -1L;

    private ByteBuffer extentBuffer;
    /**
     * -1 means nothing is cached, and isCached never matches then.
     */
    private long extentStart = -1L;
    private int extentCount = 0;
    private int blockSize = 0;
    // bytes in front of block 0 in the data file
    private int blockOffset = 0;

    private ByteBuffer blockBuffer;

    public ExtentBlockReader(List<FileSettings> fileSettings) {
        this.candidates = fileSettings;
    }

    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
        // Buffers that already exist are reordered so the change applies at once; buffers
        // allocated later take the order in allocateBuffers.
        if (this.extentBuffer != null) {
            this.extentBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        }
        if (this.blockBuffer != null) {
            this.blockBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        }
    }

    public boolean open(long ts, long rfile) {
        // A repeat of the last pair reuses the chosen file and its cache, and a pair that found no
        // file before returns false again without searching.
        if (currentTs == ts && currentRfile == rfile) {
            return current != null;
        }

        FileSettings settings = findExtent(ts, rfile);
        if (settings == null) {
            current = null;
            channel = null;
            currentTs = ts;
            currentRfile = rfile;
            return false;
        }

        try {
            OpenFile fe = openFile(settings.name);
            this.current = settings;
            this.channel = fe.channel;
            this.currentTs = ts;
            this.currentRfile = rfile;
            this.blockSize = settings.blockSize;
            this.blockOffset = settings.fileOffset;

            allocateBuffers(settings.blockSize);
            // The cache belongs to the previous file, so it is emptied even when the same name is
            // opened again.
            extentStart = -1;
            extentCount = 0;

            return true;
        } catch (IOException e) {
            log.error("SOLSARA: Error opening file for TS#{}, rFile#{}: {}", ts, rfile, e.getMessage());
            current = null;
            channel = null;
            // After an I/O failure the pair is forgotten, so the next open() with the same values
            // tries the file again.
            currentTs = -1L;
            currentRfile = -1L;
            return false;
        }
    }

    public ByteBuffer readBlock(long blockNo) {
        if (channel == null || current == null) {
            return null;
        }

        try {
            if (!isCached(blockNo)) {
                loadExtent(blockNo);
            }

            // Offset of the block inside the batch: block 70 in the batch starting at 64, with
            // 8192-byte blocks, starts at 6 * 8192 = 49152.
            int srcPos = (int) (blockNo - extentStart) * blockSize;
            blockBuffer.clear();
            // Copying from a duplicate leaves extentBuffer's own position and limit unchanged for
            // other reads.
            ByteBuffer src = extentBuffer.duplicate();
            src.position(srcPos);
            src.limit(srcPos + blockSize);
            blockBuffer.put(src);
            blockBuffer.flip();
            blockBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

            // The same blockBuffer is returned on every call and overwritten by the next
            // readBlock; readBlockInto copies into the caller's buffer instead.
            return blockBuffer;
        } catch (IOException e) {
            log.error("SOLSARA: Error reading block {}: {}", blockNo, e.getMessage());
            return null;
        }
    }

    /**
     * target needs a capacity of at least blockSize; its contents are replaced, and it is left
     * flipped for reading in this reader's byte order.
     */
    public boolean readBlockInto(long blockNo, ByteBuffer target) {
        if (channel == null || current == null) {
            return false;
        }

        try {
            if (!isCached(blockNo)) {
                loadExtent(blockNo);
            }

            int srcPos = (int) (blockNo - extentStart) * blockSize;
            target.clear();
            ByteBuffer src = extentBuffer.duplicate();
            src.position(srcPos);
            src.limit(srcPos + blockSize);
            target.put(src);
            target.flip();
            target.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int readBlockFirstByte(long blockNo) {
        if (channel == null) {
            return -1;
        }

        try {
            if (!isCached(blockNo)) {
                loadExtent(blockNo);
            }

            int srcPos = (int) (blockNo - extentStart) * blockSize;
            return extentBuffer.get(srcPos) & 0xFF;
        } catch (IOException e) {
            return -1;
        }
    }

    public int readUnsignedByteAt(long blockNo, int pos) {
        // -1 stands for both a position outside the block and a failed load; a valid byte is 0 to
        // 255.
        if (channel == null || pos < 0 || pos >= blockSize) {
            return -1;
        }

        try {
            if (!isCached(blockNo)) {
                loadExtent(blockNo);
            }

            int srcPos = (int) (blockNo - extentStart) * blockSize + pos;
            return extentBuffer.get(srcPos) & 0xFF;
        } catch (IOException e) {
            return -1;
        }
    }

    public int readUnsignedShortAt(long blockNo, int pos) {
        if (channel == null || pos < 0 || pos + 2 > blockSize) {
            return -1;
        }

        try {
            if (!isCached(blockNo)) {
                loadExtent(blockNo);
            }

            int srcPos = (int) (blockNo - extentStart) * blockSize + pos;
            return extentBuffer.getShort(srcPos) & 0xFFFF;
        } catch (IOException e) {
            return -1;
        }
    }

    public int readShortAt(long blockNo, int pos) {
        if (channel == null || pos < 0 || pos + 2 > blockSize) {
            // The result is signed, so -1 can be real data; failures return 0 instead.
            return 0;
        }

        try {
            if (!isCached(blockNo)) {
                loadExtent(blockNo);
            }

            int srcPos = (int) (blockNo - extentStart) * blockSize + pos;
            return extentBuffer.getShort(srcPos);
        } catch (IOException e) {
            return 0;
        }
    }

    public long readUnsignedIntAt(long blockNo, int pos) {
        if (channel == null || pos < 0 || pos + 4 > blockSize) {
            return -1;
        }

        try {
            if (!isCached(blockNo)) {
                loadExtent(blockNo);
            }

            int srcPos = (int) (blockNo - extentStart) * blockSize + pos;
            // Masked into a long, so 0xFFFFFFFF reads as 4294967295 and only failures return -1.
            return extentBuffer.getInt(srcPos) & 0xFFFFFFFFL;
        } catch (IOException e) {
            return -1;
        }
    }

    public byte[] readBytes(long blockNo, int pos, int len) {
        // len must be positive and the range must stay inside one block, so the copy never crosses
        // a block boundary.
        if (channel == null || pos < 0 || len <= 0 || pos + len > blockSize) {
            return null;
        }

        try {
            if (!isCached(blockNo)) {
                loadExtent(blockNo);
            }

            int srcPos = (int) (blockNo - extentStart) * blockSize + pos;
            byte[] data = new byte[len];
            ByteBuffer src = extentBuffer.duplicate();
            src.position(srcPos);
            src.get(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getBlockOffset() {
        return blockOffset;
    }

    public FileSettings getCurrent() {
        return current;
    }

    /**
     * First looks for an entry whose tablespaceNo equals ts and rfileNo equals rfile. Otherwise takes the
     * first entry whose rfileNo alone matches.
     */
    private FileSettings findExtent(long ts, long rfile) {
        for (FileSettings f : candidates) {
            if (f.tablespaceNo == ts && f.rfileNo == rfile) {
                return f;
            }
        }
        for (FileSettings f : candidates) {
            if (f.rfileNo == rfile) {
                return f;
            }
        }
        return null;
    }

    private OpenFile openFile(String name) throws IOException {
        OpenFile fe = openFiles.get(name);
        if (fe == null) {
            // Names starting with '+' get no RandomAccessFile, only a channel from BlockIo, so
            // close() checks file for null.
            RandomAccessFile raf = name.startsWith("+") ? null : new RandomAccessFile(name, "r");
            FileChannel ch = raf == null ? BlockIo.openChannel(name) : raf.getChannel();
            fe = new OpenFile(raf, ch);
            // Files are cached by name, so different (ts, rfile) pairs that resolve to one file
            // share a channel; loadExtent sets the channel position before every read.
            openFiles.put(name, fe);
        }
        return fe;
    }

    private void allocateBuffers(int bs) {
        int extentSize = bs * EXTENT_BLOCKS;
        // Buffers only grow: a later file with smaller blocks reuses the larger ones, and reads
        // are bounded by blockSize rather than by capacity.
        if (extentBuffer == null || extentBuffer.capacity() < extentSize) {
            extentBuffer = ByteBuffer.allocateDirect(extentSize);
            extentBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        }
        if (blockBuffer == null || blockBuffer.capacity() < bs) {
            blockBuffer = ByteBuffer.allocate(bs);
            blockBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        }
    }

    private boolean isCached(long blockNo) {
        // True only when blockNo falls in [extentStart, extentStart + extentCount).
        return extentStart >= 0 && blockNo >= extentStart && blockNo < extentStart + extentCount;
    }

    // Reads the aligned batch of blocks that contains the given block into the extent buffer.
    private void loadExtent(long blockNo) throws IOException {
        if (channel == null) {
            throw new IOException("No file channel available");
        }

        // Rounds down to a multiple of 32, so block 70 gives 64.
        extentStart = (blockNo / EXTENT_BLOCKS) * EXTENT_BLOCKS;
        // Counts the whole blocks after the offset, so a trailing partial block cannot be read; a
        // 1000000-byte file with no offset and 8192-byte blocks has 122.
        long available = Math.max(0, (channel.size() - blockOffset) / blockSize);
        if (blockNo < 0 || blockNo >= available) {
            extentStart = -1;
            extentCount = 0;
            throw new EOFException("Block outside file: " + blockNo + "/" + available);
        }

        // The last batch can be short: with 122 blocks, the batch at 96 holds 26.
        extentCount = (int) Math.min(available - extentStart, EXTENT_BLOCKS);
        if (extentCount <= 0) {
            extentCount = 0;
            return;
        }

        // Computed in long arithmetic because extentStart is a long, so the byte position does not
        // overflow on large files.
        long pos = extentStart * blockSize + blockOffset;
        extentBuffer.clear();
        extentBuffer.limit(extentCount * blockSize);
        channel.position(pos);
        int expected = extentCount * blockSize;
        int actual = BlockIo.readFully(channel, extentBuffer);
        // A short read empties the cache so that no later call uses a partly filled batch.
        if (actual != expected) {
            extentStart = -1;
            extentCount = 0;
            extentBuffer.clear();
            throw new EOFException("Incomplete extent batch read at block " + blockNo
                    + ": " + actual + "/" + expected);
        }
        // flip() sets the limit to the bytes read, which bounds the absolute gets in the read
        // methods.
        extentBuffer.flip();
    }

    @Override
    public void close() {
        // Close errors are ignored; every cached file is visited, and both its channel and any
        // RandomAccessFile are closed.
        for (OpenFile fe : openFiles.values()) {
            try {
                fe.channel.close();
            } catch (IOException ignored) {}
            try {
                if (fe.file != null) {
                    fe.file.close();
                }
            } catch (IOException ignored) {}
        }
        openFiles.clear();
        channel = null;
        current = null;
    }

    /**
     * Pairs a channel with the RandomAccessFile it came from, or with null for '+' names.
     */
    private static class OpenFile {
        final RandomAccessFile file;
        final FileChannel channel;

        OpenFile(RandomAccessFile file, FileChannel channel) {
            this.file = file;
            this.channel = channel;
        }
    }
}
