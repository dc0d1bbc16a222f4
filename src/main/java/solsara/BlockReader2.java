/*
 * Reads fixed-size blocks that follow a header in a file, keeping one aligned batch of consecutive
 * blocks in a direct buffer and answering every read from it. Each public read checks bounds and
 * calls loadBatch when isCached says the block lies outside the batch. It then copies or decodes
 * bytes at the block's offset inside cacheBuffer. Block i starts at headerSize + i * blockSize in
 * the file. All reads share the cache state in cachedStart and cachedCount, and a batch load moves
 * the channel position. Reads after close, or for out-of-range indexes, return null, false or -1
 * instead of throwing.
 */
package solsara;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block reader that loads blocks from a file in aligned batches
 * and serves reads from the currently cached batch.
 */
public class BlockReader2 implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(BlockReader2.class);

    private static final int DEFAULT_CACHE_BLOCKS = 64;
    /**
     * Upper bound applied to the requested batch size in the constructor, so cacheBuffer never
     * holds more than 256 blocks.
     */
    private static final int MAX_CACHED_BLOCKS = 256;

    private final FileChannel channel;
    private final RandomAccessFile file;
    private final int blockSize;
    private final int headerSize;
    private final long fileSize;
    private final long blockCount;

    // Batch read buffer - reads multiple blocks at once
    private final int cacheBlocks;
    private final ByteBuffer cacheBuffer;
    /**
     * First block index of the cached batch; -1 means nothing is loaded, which makes isCached
     * false for every index.
     */
    private long cachedStart = -1;
    /**
     * Number of valid blocks in cacheBuffer; smaller than cacheBlocks only for the last batch of
     * the file.
     */
    private int cachedCount = 0;

    // Single block read buffer
    private final ByteBuffer blockBuffer;

    /**
     * Order applied to the buffers by setBigEndian and to the caller's buffer in readBlockInto.
     */
    private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
    private boolean closed = false;

    public BlockReader2(String filePath, int blockSize, int headerSize) throws IOException {
        this(filePath, blockSize, headerSize, DEFAULT_CACHE_BLOCKS);
    }

    public BlockReader2(String filePath, int blockSize, int headerSize, int cacheBlocks) throws IOException {
        this.blockSize = blockSize;
        this.headerSize = headerSize;
        this.cacheBlocks = Math.min(cacheBlocks, MAX_CACHED_BLOCKS);

        // A path starting with "+" is opened only through BlockIo.openChannel and no
        // RandomAccessFile is kept, so close then has only the channel to close.
        this.file = filePath.startsWith("+") ? null : new RandomAccessFile(filePath, "r");
        this.channel = file == null ? BlockIo.openChannel(filePath) : file.getChannel();
        this.fileSize = channel.size();
        // Integer division drops a trailing partial block: a 10000-byte file with a 1024-byte
        // header and 4096-byte blocks gives 8976 / 4096 = 2 blocks. A file shorter than the header
        // gives 0 or a negative count, so every index check fails.
        this.blockCount = (fileSize - headerSize) / blockSize;

        // Allocate cache buffer
        this.cacheBuffer = ByteBuffer.allocateDirect(blockSize * this.cacheBlocks);
        // Holds one block copied out for readBlock and is reused on each call.
        this.blockBuffer = ByteBuffer.allocate(blockSize);
    }

    public void setBigEndian(boolean bigEndian) {
        this.byteOrder = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        // Changes the order used by getInt in readUnsignedInt; single-byte reads are unaffected.
        cacheBuffer.order(byteOrder);
        blockBuffer.order(byteOrder);
    }

    public long getBlockCount() {
        return blockCount;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Read a single block - optimized with caching
     */
    public ByteBuffer readBlock(long index) {
        // The returned buffer is the shared blockBuffer, so the next readBlock call overwrites its
        // contents; callers must copy what they need first.
        if (closed || index < 0 || index >= blockCount) {
            return null;
        }

        try {
            // Check if block is in cache
            if (!isCached(index)) {
                loadBatch(index);
            }

            // Copy from cache to block buffer
            int offset = (int)(index - cachedStart) * blockSize;
            blockBuffer.clear();

            // A duplicate has its own position and limit, so narrowing it to the block leaves
            // cacheBuffer's state untouched; with cachedStart 128, index 130 and 4096-byte blocks
            // the window is bytes 8192 to 12288.
            ByteBuffer dup = cacheBuffer.duplicate();
            dup.position(offset);
            dup.limit(offset + blockSize);
            blockBuffer.put(dup);
            // flip makes the copied block readable from position 0 with limit blockSize.
            blockBuffer.flip();

            return blockBuffer;
        } catch (IOException e) {
            log.error("Error reading block {}: {}", index, e.getMessage());
            return null;
        }
    }

    /**
     * Read block into provided buffer
     */
    public boolean readBlockInto(long index, ByteBuffer dst) {
        // dst is cleared and then filled with blockSize bytes, so it needs at least blockSize
        // capacity; otherwise put throws BufferOverflowException, which is not caught here.
        if (closed || index < 0 || index >= blockCount) {
            return false;
        }

        try {
            if (!isCached(index)) {
                loadBatch(index);
            }

            int offset = (int)(index - cachedStart) * blockSize;
            dst.clear();

            ByteBuffer dup = cacheBuffer.duplicate();
            dup.position(offset);
            dup.limit(offset + blockSize);
            dst.put(dup);
            dst.flip();
            // dst leaves with this reader's byte order, whatever order it came in with.
            dst.order(byteOrder);

            return true;
        } catch (IOException e) {
            log.error("Error reading block {}: {}", index, e.getMessage());
            return false;
        }
    }

    /**
     * Fast read - uses batched reading
     * Read unsigned byte
     */
    public int readUnsignedByte(long index) {
        // Returns the first byte of the block as 0..255, leaving -1 free as the failure value.
        if (closed || index < 0 || index >= blockCount) return -1;
        try {
            if (!isCached(index)) loadBatch(index);
            int offset = (int)(index - cachedStart) * blockSize;
            return cacheBuffer.get(offset) & 0xFF;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Fast read - uses batched reading
     * Read unsigned int
     */
    public long readUnsignedInt(long index, int offset) {
        if (closed || index < 0 || index >= blockCount || offset < 0 || offset + 4 > blockSize) return -1;
        try {
            if (!isCached(index)) loadBatch(index);
            int blockOffset = (int)(index - cachedStart) * blockSize;
            // Masking widens to an unsigned value: bytes FF FF FF FF read as int -1 and become
            // 4294967295, so -1 still only signals failure. The int is decoded in cacheBuffer's
            // current order.
            return cacheBuffer.getInt(blockOffset + offset) & 0xFFFFFFFFL;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Read byte at specific offset from block
     */
    public int readByteAt(long index, int offset) {
        // Unlike readUnsignedByte, this reads at any offset inside the block, which must be below
        // blockSize.
        if (closed || index < 0 || index >= blockCount || offset < 0 || offset >= blockSize) {
            return -1;
        }
        try {
            if (!isCached(index)) loadBatch(index);
            int blockOffset = (int)(index - cachedStart) * blockSize;
            return cacheBuffer.get(blockOffset + offset) & 0xFF;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Read bytes at specific offset from block
     */
    public byte[] readBytes(long index, int offset, int length) {
        // The whole range must fit in one block; with 4096-byte blocks, offset 4000 and length 96
        // is accepted, while length 97 returns null.
        if (closed || index < 0 || index >= blockCount || offset < 0 || length <= 0 || offset + length > blockSize) {
            return null;
        }
        try {
            if (!isCached(index)) loadBatch(index);
            int blockOffset = (int)(index - cachedStart) * blockSize;
            byte[] result = new byte[length];
            ByteBuffer dup = cacheBuffer.duplicate();
            dup.position(blockOffset + offset);
            // get fills the array from the duplicate, leaving cacheBuffer's position unchanged.
            dup.get(result);
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    private boolean isCached(long index) {
        // Covers the half-open range from cachedStart up to cachedStart + cachedCount.
        return cachedStart >= 0 && index >= cachedStart && index < cachedStart + cachedCount;
    }

    private void loadBatch(long startBlock) throws IOException {
        // Calculate batch start (align to cacheBlocks boundary for better locality)
        cachedStart = (startBlock / cacheBlocks) * cacheBlocks;
        // The last batch is shortened to what remains: with blockCount 150, the batch at 128 holds
        // 22 blocks.
        cachedCount = (int) Math.min(blockCount - cachedStart, cacheBlocks);

        // File offset of the batch skips the header: cachedStart * blockSize + headerSize.
        long position = cachedStart * blockSize + headerSize;
        cacheBuffer.clear();
        // The limit stops readFully at exactly cachedCount blocks, so nothing past the batch is
        // read.
        cacheBuffer.limit(cachedCount * blockSize);

        channel.position(position);
        int expected = cachedCount * blockSize;
        int totalRead = BlockIo.readFully(channel, cacheBuffer);
        // A short read clears the cache state before throwing, so isCached cannot report blocks
        // that were never filled; the public callers turn the EOFException into null, false or -1.
        if (totalRead != expected) {
            cachedStart = -1;
            cachedCount = 0;
            cacheBuffer.clear();
            throw new EOFException("Incomplete batch read at block " + startBlock + ": " + totalRead + "/" + expected);
        }

        // flip resets position to 0, so absolute gets and duplicates index the batch from its
        // start.
        cacheBuffer.flip();
    }

    /**
     * Prefetch blocks for sequential access
     */
    public void prefetch(long startIndex) {
        // Loads the batch holding startIndex so that later reads inside it skip I/O; failures are
        // dropped, and after a short read the next read tries the load again.
        if (closed || startIndex < 0 || startIndex >= blockCount) return;

        try {
            if (!isCached(startIndex)) {
                loadBatch(startIndex);
            }
        } catch (IOException e) {
            // Ignore prefetch errors
        }
    }

    @Override
    public void close() {
        // The closed flag makes close idempotent and turns every later read into a failure result.
        if (!closed) {
            closed = true;
            try {
                channel.close();
            } catch (IOException ignored) {}
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException ignored) {}
        }
    }
}
